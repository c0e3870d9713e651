package pairing;

import android.os.Build;

import api.ApiClient;

import in.brivatix.centre.SetupActivity;
import in.brivatix.centre.SyncWorker;

import net.ApiResponse;

import org.json.JSONObject;

import store.CallerPrefs;

/**
 * Exchanges a pair code with the centre's server for this phone's token and the user's name, then
 * arms the background sync. Network failures and server errors are tried again up to the given
 * number of tries; the outcome is shown on the setup screen.
 */
public final class PairingTask implements Runnable {
    public final SetupActivity activity;
    public final String pairCode;
    public final String server;
    public final int tries;

    public PairingTask(SetupActivity activity, String pairCode, String server, int tries) {
        this.activity = activity;
        this.pairCode = pairCode;
        this.server = server;
        this.tries = tries;
    }

    @Override
    public void run() {
        String message = null;
        // The loop ends only once message is set or on break.
        for (int attempt = 1; message == null; attempt++) {
            String failure;
            try {
                // No token exists yet, so the request goes with an empty one.
                ApiResponse response = new ApiClient(server, "").post("pair", new JSONObject()
                        .put("code", pairCode)
                        .put("device", Build.MANUFACTURER + " " + Build.MODEL));
                String token = response.body.optString("token");
                // A 2xx answer without a token falls through as a failure and, being under 500, is
                // not retried.
                if (response.isSuccessful() && !token.isEmpty()) {
                    // The token is saved before scheduling, so the sync work finds the phone
                    // paired.
                    new CallerPrefs(activity).prefs.edit()
                            .putString("token", token)
                            .putString("user_name", response.body.optString("user_name"))
                            .putString("server", server)
                            .apply();
                    SyncWorker.schedulePeriodicSync(activity);
                    SyncWorker.scheduleOneTimeSync(activity, 0L);
                    message = "This phone is connected. Calls with leads now sync by themselves.";
                    break;
                }
                failure = "Pairing failed: " + response.body.optString("error", "HTTP " + response.statusCode);
                // A refused code stays refused; only server errors are worth another try.
                if (response.statusCode < 500) {
                    message = failure;
                    break;
                }
            } catch (Exception e) {
                // Network and JSON errors alike are retried.
                failure = "Could not reach " + server + ": " + e.getMessage();
            }
            // tries of 1 or less means a single attempt.
            if (attempt >= tries) {
                message = failure;
            } else {
                try {
                    // Linear back-off: with tries 3 the waits are 1 s then 2 s.
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException e) {
                    // An interrupt stops retrying and reports the last failure.
                    message = failure;
                }
            }
        }
        final String outcome = message;
        // The task runs off the main thread; the screen is updated through the main handler.
        activity.mainHandler.post(() -> {
            activity.statusMessage = outcome;
            activity.renderContent();
        });
    }
}
