package in.brivatix.centre;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.leads.CallOverlay;
import app.leads.LeadRecord;

/**
 * Watches the system phone state while signed in.
 * RINGING with a lead number  -> show overlay Incoming
 * OFFHOOK on a number primed by a call link in the last 2 minutes -> show overlay Outgoing
 * IDLE                        -> dismiss overlay and schedule a sync now and a later one
 */
public class CallStateReceiver extends BroadcastReceiver{
    public static boolean callInProgress;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.PHONE_STATE".equals(intent.getAction())) return;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("nxtcentre_calls", Context.MODE_PRIVATE);
        if (prefs.getString("token", "").isEmpty()) return;
        String state = intent.getStringExtra("state");
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra("incoming_number");
            if (number == null || callInProgress) return;
            LeadRecord lead = CallOverlay.findLead(context, number);
            if (lead == null) return;
            callInProgress = true;
            CallOverlay.showCallOverlay(context, lead, true);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (callInProgress) return;
            JSONObject pending = null;
            try {
                String raw = prefs.getString("pending_call", "");
                if (!raw.isEmpty()) pending = new JSONObject(raw);
            } catch (JSONException ignored) {
            }
            if (pending == null || System.currentTimeMillis() - pending.optLong("at") >= 120000L
                    || pending.optLong("at") == prefs.getLong("pending_shown", 0L)) return;
            // The call link primes one call: a later off-hook in the 2 minutes is another call.
            prefs.edit().putLong("pending_shown", pending.optLong("at")).apply();
            LeadRecord lead = CallOverlay.findLead(context, pending.optString("tel"));
            if (lead == null) return;
            callInProgress = true;
            CallOverlay.showCallOverlay(context, lead, false);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            callInProgress = false;
            CallOverlay.dismissOverlay(context);
            SyncWorker.scheduleOneTimeSync(context, 4L);
            // Follow-up sync 90 seconds after the call ends
            OneTimeWorkRequest followUp = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setConstraints(SyncWorker.connectedConstraints())
                    .setInitialDelay(90L, TimeUnit.SECONDS).build();
            WorkManager.getInstance(context).enqueueUniqueWork("nxtcentre-sync-late", ExistingWorkPolicy.KEEP, followUp);
        }
    }
}
