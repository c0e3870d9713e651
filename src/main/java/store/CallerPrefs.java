package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Pairing and sync state of this phone, kept in the "nxtcentre_calls" preferences: the token,
 * server and user name from pairing, the cached lead hashes with their salt and ETag, the calls
 * already notified and the last error shown on the setup screen.
 */
public final class CallerPrefs {
    public final SharedPreferences prefs;

    public CallerPrefs(Context context) {
        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getApplicationContext().getSharedPreferences("nxtcentre_calls", 0);
    }

    public boolean isPaired() {
        // Paired means a non-empty token is stored.
        return !prefs.getString("token", "").isEmpty();
    }

    public String getSalt() {
        return prefs.getString("salt", "");
    }

    public Set<String> getHashes() {
        // Copied because the set getStringSet returns must not be modified.
        return new HashSet<>(prefs.getStringSet("hashes", new HashSet<>()));
    }

    /** Saves the lead hashes with the salt and ETag they came with, and marks them fresh. */
    public void saveHashes(String salt, Set<String> hashes, String etag) {
        prefs.edit()
                .putString("salt", salt)
                .putStringSet("hashes", new HashSet<>(hashes))
                .putString("etag", etag != null ? etag : "")
                .putLong("hashes_at", System.currentTimeMillis())
                .apply();
    }

    /** Adds a call id to the comma list of calls already notified. */
    public void markNotified(int callId) {
        String notified = prefs.getString("notified", "");
        // "" becomes "7", then "7,12".
        prefs.edit().putString("notified", notified.isEmpty() ? String.valueOf(callId) : notified + "," + callId).apply();
    }

    /** The status line shown under the last sync; "" clears it. */
    public void setStatus(String text) {
        prefs.edit().putString("last_error", text).apply();
    }

    /** Forgets the pairing and everything synced with it. */
    public void clear() {
        // Removes every key in this file, including ones not read here; the browser token lives in
        // another file and stays.
        prefs.edit().clear().apply();
    }
}
