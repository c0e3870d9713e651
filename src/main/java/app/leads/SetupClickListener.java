/*
 * Carries out the setup screen's button actions, with one listener per button and kind choosing
 * the branch in onClick. It opens system settings for this app's package URI, queues a sync with
 * no delay, returns to LauncherActivity, or wipes the pairing and redraws the screen.
 */
package app.leads;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.work.WorkManager;

import in.brivatix.centre.LauncherActivity;
import in.brivatix.centre.SetupActivity;
import in.brivatix.centre.SyncWorker;

import org.json.JSONArray;

/**
 * Shared click listener for the setup screen's buttons, chosen by kind:
 * 0 overlay permission, 1 auto-start settings, 2 battery optimisation exemption, 3 sync now,
 * 4 back to the app, 5 disconnect this phone.
 */
public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final int kind;

    public SetupClickListener(SetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Cases 0 to 2 point the settings screen at this app through this package: URI.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
                break;
            case 1:
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
                Toast.makeText(activity, "Turn on Auto-start / Allow background activity for NxT Centre", Toast.LENGTH_LONG).show();
                break;
            case 2:
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
                break;
            case 3:
                // Passing 0L asks for the sync with no delay.
                SyncWorker.scheduleOneTimeSync(activity, 0L);
                Toast.makeText(activity, "Sync started", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                activity.startActivity(new Intent(activity, LauncherActivity.class));
                // finish takes the setup screen off the back stack, so going back from the
                // launcher does not return to it.
                activity.finish();
                break;
            // Every kind outside 0 to 4 reaches this branch, not only 5.
            default:
                // The same as a token the server refuses: pairing, lead cache and sync work go.
                activity.session.clear();
                CallOverlay.saveLeadDirectory(activity, new JSONArray());
                // Both unique works are cancelled by name, so neither periodic nor one-off sync
                // stays queued after the token is gone.
                WorkManager.getInstance(activity).cancelUniqueWork("nxtcentre-sync-periodic");
                WorkManager.getInstance(activity).cancelUniqueWork("nxtcentre-sync-now");
                // Emptying the status before renderContent keeps an old pairing or sync message
                // off the redrawn screen.
                activity.statusMessage = "";
                activity.renderContent();
                break;
        }
    }
}
