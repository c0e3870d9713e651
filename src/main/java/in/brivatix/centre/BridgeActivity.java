package in.brivatix.centre;

import store.CallerPrefs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.leads.CallOverlay;

/**
 * Transparent bridge for deep links, dispatched by host: call, sync, pair, setup and wa.
 *
 * A call link places the call and remembers it as pending_call so CallStateReceiver can show the
 * caller overlay when the call goes off-hook.
 */
public class BridgeActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = this.getIntent() != null ? this.getIntent().getData() : null;
        String action = data != null && data.getHost() != null ? data.getHost() : "";
        CallerPrefs prefs = new CallerPrefs(this);
        try {
            switch (action) {
                case "call":
                    this.placeCall(prefs, data.getQueryParameter("uuid"), data.getQueryParameter("tel"));
                    break;
                case "sync":
                    if (prefs.isPaired()) {
                        SyncWorker.scheduleOneTimeSync(this, 0L);
                        Toast.makeText(this, "Syncing calls…", Toast.LENGTH_SHORT).show();
                    } else {
                        this.startActivity(new Intent(this, SetupActivity.class));
                    }
                    break;
                case "pair":
                    this.startActivity(new Intent(this, SetupActivity.class).putExtra("pair_code", data.getQueryParameter("code")).putExtra("server", data.getQueryParameter("server")));
                    break;
                case "setup":
                    this.startActivity(new Intent(this, SetupActivity.class));
                    break;
                case "wa":
                    CallOverlay.sendLeadMessage(this, data.getQueryParameter("phone"), data.getQueryParameter("text"), data.getQueryParameter("media"), data.getQueryParameter("mime"));
                    return;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Could not open: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    public final void placeCall(CallerPrefs prefs, String uuid, String tel) {
        String t = tel != null ? tel : "", digits = t.replaceAll("[^0-9+]", "");
        if (t.replaceAll("[^0-9]", "").length() < 8) {
            Toast.makeText(this, "No valid phone number", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = SyncWorker.normalizePhone(digits);
        // Only numbers of synced leads are called directly; others open the dialer
        boolean known = prefs.isPaired() && !prefs.getSalt().isEmpty() && prefs.getHashes().contains(SyncWorker.hashWithSalt(prefs.getSalt(), phone));
        if (uuid != null && uuid.matches("[0-9a-f]{32}")) {
            try {
                prefs.prefs.edit().putString("pending_call", new JSONObject().put("uuid", uuid).put("tel", digits).put("at", System.currentTimeMillis()).toString()).apply();
            } catch (JSONException ignored) {
            }
        }
        boolean canCall = this.checkSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
        this.startActivity(new Intent(canCall && known ? "android.intent.action.CALL" : "android.intent.action.DIAL", Uri.parse("tel:" + Uri.encode(digits))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
