/*
 * Runs the tap actions for two kinds of button, chosen by kind, and the two Object fields are cast
 * differently in each branch. With kind 0, target is a PendingIntent and arg a Context: the intent
 * is sent and the call overlay is then dismissed. With any other kind, target is a SetupActivity
 * and arg a PermissionGroup. If a permission in the group looks permanently blocked, the app's
 * settings page opens; otherwise each permission is marked as asked in the "nxtcentre_asked"
 * preferences and then requested.
 */
package app.leads;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import in.brivatix.centre.SetupActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for the overlay's Open button, and any other value for a
     * permission-group button.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActionClickListener(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: { // Open button tap — launch the lead screen, then close the overlay
                PendingIntent intent = (PendingIntent) target;
                Context ctx = (Context) arg;

                try {
                    // A failed send, such as a cancelled PendingIntent, is swallowed so the
                    // overlay below is still dismissed.
                    intent.send();
                } catch (Exception e) {
                }

                CallOverlay.dismissOverlay(ctx);
                return;
            }

            default: {
                final int REQ_PERMISSIONS = 41;

                // If this permission got "Don't ask again", the system gave up on us — only the app's
                // Settings page can unblock it. Otherwise show the normal request dialog.

                SetupActivity ctx = (SetupActivity) target;
                ctx.getClass();
                PermissionGroup group = (PermissionGroup) arg;

                boolean permanentlyDenied = false;

                for (String permission: group.permissions) {
                    // A denied permission with no rationale also looks like this before it has
                    // ever been requested, so the stored "asked" flag is needed too. Without it, a
                    // permission that was never requested would be sent straight to settings.
                    if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !ctx.shouldShowRequestPermissionRationale(permission) && ctx.getSharedPreferences("nxtcentre_asked", Context.MODE_PRIVATE).getBoolean(permission, false)) {
                        permanentlyDenied = true;
                    }
                }

                // If any single permission in the group matches, the whole group goes to settings
                // rather than to the dialog.
                if (permanentlyDenied) {
                    ctx.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + ctx.getPackageName())));
                    Toast.makeText(ctx, "Open Permissions and allow " + group.label, Toast.LENGTH_LONG).show();
                } else {
                    String[] toRequest = group.permissions;

                    for (String permission: toRequest) {
                        // The flags are written before the request is made, so the next tap after
                        // a denial with "Don't ask again" meets all three conditions in the check
                        // above.
                        ctx.getSharedPreferences("nxtcentre_asked", Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
                    }

                    // The result comes back to the activity with request code 41. That code does
                    // not depend on the group, so the activity cannot tell from the code alone
                    // which group was asked.
                    ctx.requestPermissions(toRequest, REQ_PERMISSIONS);
                }

                return;
            }
        }
    }
}
