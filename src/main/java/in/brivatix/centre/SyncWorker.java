package in.brivatix.centre;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import api.ApiClient;

import app.leads.CallOverlay;
import app.leads.LeadRecord;
import app.leads.NotificationHelper;

import net.ApiResponse;

import store.CallerPrefs;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncWorker — runs every 15 minutes via WorkManager.
 *
 * Each sync cycle:
 *   1. ping → heartbeat + permission report.
 *   2. Lead-number hashes (with-names lead_directory preferred,
 *      hash-only lead_numbers route as fallback).
 *   3. Call log: lead calls in batches of 100, pending call correlated,
 *      permissions shipped per batch, result notifications fired.
 *
 * A failure at any step is recorded in the status line and retried; the
 * cycle as a whole is a single WorkManager unit of work.
 */
public class SyncWorker extends Worker {

  public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    CallerPrefs prefs = new CallerPrefs(context);
    // Not paired yet — nothing to sync, and not an error.
    if (!prefs.isPaired()) return Result.success();

    ApiClient api = new ApiClient(prefs.prefs.getString("server", "https://sync-server.example"),
        prefs.prefs.getString("token", ""));

    try {
      // 1. Ping gives a heartbeat and reports permission status in the
      //    same call.
      ApiResponse ping = api.post("ping", new JSONObject()
          .put("app_version", "1.0.2")
          .put("android", Build.VERSION.RELEASE)
          .put("permissions", CallOverlay.getPermissionStatus(context)
              + ";" + CallOverlay.buildCallSummary(context)));
      // Token rejected by the server — unpair and stop cleanly.
      if (ping.statusCode == 401) {
        // Clearing the pairing together with the cached directory and both unique jobs stops the
        // worker from running again with the rejected token.
        prefs.clear();
        CallOverlay.saveLeadDirectory(context, new JSONArray());
        WorkManager.getInstance(context).cancelUniqueWork("nxtcentre-sync-periodic");
        WorkManager.getInstance(context).cancelUniqueWork("nxtcentre-sync-now");
        prefs.setStatus("This phone was disconnected from Call Desk. Connect it again.");
        return Result.success();
      }

      // 2. Lead directory (names + hashes) — only refetch when the cache
      //    is missing/stale; the server answers 304 if the list is unchanged.
      boolean needsDirectory = prefs.getSalt().isEmpty()
          || prefs.getHashes().isEmpty()
          || CallOverlay.loadLeadDirectory(context).isEmpty()
          || System.currentTimeMillis() - prefs.prefs.getLong("hashes_at", 0L) > 60 * 60_000L;
      if (needsDirectory) {
        // No If-None-Match is sent when the salt or directory is missing. That forces a full body,
        // because a 304 would leave the empty cache unfilled.
        String etag = prefs.getSalt().isEmpty() || CallOverlay.loadLeadDirectory(context).isEmpty()
            ? null : prefs.prefs.getString("etag", "");
        HttpURLConnection conn = api.openConnection("lead_directory", "GET");
        if (etag != null && !etag.isEmpty()) conn.setRequestProperty("If-None-Match", etag);
        ApiResponse response = ApiClient.readResponse(conn);
        if (response.statusCode == 304) {
          // 304 also refreshes the cache-age marker.
          prefs.prefs.edit().putLong("hashes_at", System.currentTimeMillis()).apply();
        } else if (response.isSuccessful()) {
          JSONArray leads = response.body.getJSONArray("leads");
          java.util.Set<String> hashes = new java.util.HashSet<>();
          for (int i = 0; i < leads.length(); i++) {
            // A lead without "h" adds "" to the set. No normalized number hashes to "" unless
            // hashing itself failed.
            hashes.add(leads.getJSONObject(i).optString("h"));
          }
          CallOverlay.saveLeadDirectory(context, leads);
          // The salt and hashes are saved together with the etag, so later 304 answers refer to
          // this exact list.
          prefs.saveHashes(response.body.getString("salt"), hashes, response.etag);
        }
      }

      // Hash-only route as fallback while no salt or hashes are cached.
      if (prefs.getSalt().isEmpty() || prefs.getHashes().isEmpty()) {
        String etag = prefs.getSalt().isEmpty() ? null : prefs.prefs.getString("etag", "");
        HttpURLConnection conn = api.openConnection("lead_numbers", "GET");
        if (etag != null && !etag.isEmpty()) conn.setRequestProperty("If-None-Match", etag);
        ApiResponse response = ApiClient.readResponse(conn);
        if (response.statusCode == 304) {
          prefs.prefs.edit().putLong("hashes_at", System.currentTimeMillis()).apply();
        } else if (response.isSuccessful()) {
          JSONArray hashes = response.body.getJSONArray("hashes");
          java.util.Set<String> set = new java.util.HashSet<>();
          for (int i = 0; i < hashes.length(); i++) set.add(hashes.getString(i));
          prefs.saveHashes(response.body.getString("salt"), set, response.etag);
        }
      }

      // 3. Call log (needs READ_CALL_LOG).
      if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
          == PackageManager.PERMISSION_GRANTED) {
        syncCallLog(context, prefs, api);
      }

      prefs.prefs.edit().putLong("last_sync_at", System.currentTimeMillis()).apply();
      prefs.setStatus(""); // clear any earlier error
      return Result.success();
    } catch (Exception error) {
      prefs.setStatus(error.getClass().getSimpleName() + ": " + error.getMessage());
      // Three attempts are allowed: run counts 0, 1 and 2 return retry, and the fourth run gives
      // up until the next periodic cycle.
      return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
    }
  }

  /**
   * Ships lead call-log lines in batches of 100 (oldest first).
   *
   * Fetch window: from (last seen call - 10 min), but never further back
   * than 3 days.
   *
   * Result notifications: when the server reports a call it expects a
   * disposition for, a notification is posted so the user can add the
   * result (or redial immediately, for missed calls).
   */
  public static void syncCallLog(Context context, CallerPrefs prefs, ApiClient api)
      throws Exception {
    // Hashed numbers cached from earlier directory/number syncs.
    Set<String> leadHashes = prefs.getHashes();
    SharedPreferences sharedPrefs = prefs.prefs;
    String salt = prefs.getSalt();

    // Pending click-to-call hand-off, if any.
    String pendingNumber = "";
    long pendingAt = 0;
    JSONObject pendingCall = null;
    try {
      String raw = sharedPrefs.getString("pending_call", "");
      if (!raw.isEmpty()) pendingCall = new JSONObject(raw);
    } catch (JSONException ignored) {}
    if (pendingCall != null) {
      pendingNumber = normalizePhone(pendingCall.optString("tel"));
      pendingAt = pendingCall.optLong("at");
    }
    boolean pendingMatched = false;
    long initialSince = System.currentTimeMillis() - 2L * 24 * 60 * 60_000L;
    // The window restarts 10 minutes before the newest call seen last time, so entries the call
    // log writes late still get picked up. It never reaches back more than 3 days. On the very
    // first run there is no stored value, so it starts 2 days back and then subtracts 10 minutes.
    // Example: last seen call at 12:00 gives a query for calls after 11:50.
    long since = Math.max(sharedPrefs.getLong("last_call_ts", initialSince) - 10 * 60_000L, System.currentTimeMillis() - 3L * 24 * 60 * 60_000L);
    long lastCallTs = sharedPrefs.getLong("last_call_ts", initialSince);

    // Parallel structures so results line up with calls for recording correlation.
    List<JSONObject> calls = new ArrayList<>();
    List<long[]> meta = new ArrayList<>(); // [startedAt, duration]
    List<String> metaNumbers = new ArrayList<>();
    List<String> metaTypes = new ArrayList<>();

    try (Cursor cursor = context.getContentResolver().query(
        CallLog.Calls.CONTENT_URI,
        new String[] {
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID,
        },
        CallLog.Calls.DATE + " > ?",
        new String[] { String.valueOf(since) },
        CallLog.Calls.DATE + " ASC")) {
      // A null cursor returns before last_call_ts or the pending call is touched.
      if (cursor == null) return;

      while (cursor.moveToNext()) {
        String number = normalizePhone(cursor.getString(1));
        long startedAt = cursor.getLong(3);
        // The high-water mark advances for every row, including unmatched and personal calls.
        // Otherwise those rows would be rescanned on every cycle.
        lastCallTs = Math.max(lastCallTs, startedAt);
        if (number.isEmpty()) continue;
        // The hand-off matches only the same normalized number, starting from 1 minute before the
        // tap to 10 minutes after it.
        boolean pendingHit = !pendingNumber.isEmpty()
            && pendingNumber.equals(number)
            && startedAt >= pendingAt - 60 * 1000L
            && startedAt <= pendingAt + 10 * 60 * 1000L;
        // Only lines matching a real lead ever leave the handset —
        // personal calls are never collected. The pending click-to-call
        // hand-off is also a lead call by definition, so it always goes.
        if (!pendingHit && !leadHashes.contains(hashWithSalt(salt, number))) continue;

        String direction;
        switch (cursor.getInt(2)) {
          case CallLog.Calls.OUTGOING_TYPE: direction = "outgoing"; break;
          case CallLog.Calls.MISSED_TYPE: direction = "missed"; break;
          case CallLog.Calls.REJECTED_TYPE: direction = "rejected"; break;
          case CallLog.Calls.BLOCKED_TYPE: direction = "blocked"; break;
          case CallLog.Calls.INCOMING_TYPE: // fall through
          default: direction = "incoming"; break;
        }

        JSONObject item = new JSONObject()
            .put("key", "cl" + cursor.getLong(0))
            .put("number", number)
            .put("type", direction)
            .put("started_at", startedAt)
            .put("duration", cursor.getInt(4))
            .put("sim", CallOverlay.describeSim(context, cursor.getString(5)));
        // The hand-off's identity rides along so the server can attach
        // this call automatically.
        if (pendingHit) {
          // A hit on the pending number sets the flag, so every matching row in the window carries
          // the uuid.
          item.put("uuid", pendingCall.optString("uuid"));
          pendingMatched = true;
        }
        calls.add(item);
        meta.add(new long[] {startedAt, cursor.getInt(4)});
        metaNumbers.add(number);
        metaTypes.add(direction);
      }
    }

    // Registry of recordings waiting for upload.
    JSONArray uploads;
    try { uploads = new JSONArray(sharedPrefs.getString("uploads", "[]")); }
    catch (JSONException e) { uploads = new JSONArray(); }

    // Batches go out oldest first, 100 calls each. For example, 250 calls become posts at offsets
    // 0, 100 and 200, the last one holding 50 calls.
    for (int offset = 0; offset < calls.size(); offset += 100) {
      JSONArray batch = new JSONArray();
      for (int i = offset; i < Math.min(offset + 100, calls.size()); i++) {
        batch.put(calls.get(i));
      }

      // Permission state rides along with every batch.
      ApiResponse response = api.post("sync", new JSONObject()
          .put("calls", batch)
          .put("permissions", CallOverlay.getPermissionStatus(context)));
      if (!response.isSuccessful()) {
        // Throwing here skips saving last_call_ts and the uploads registry. The whole window is
        // then re-read and resent on the retry, so the server has to accept the same "key" more
        // than once.
        throw new Exception("sync HTTP " + response.statusCode);
      }

      JSONArray results = response.body.getJSONArray("results");
      for (int i = 0; i < results.length(); i++) {
        JSONObject result = results.getJSONObject(i);
        // The results are taken to be in the same order as the batch, so result i maps back to
        // call offset+i in the parallel lists. Extra results beyond the number of calls are
        // ignored.
        int batchIndex = offset + i;
        if (batchIndex >= meta.size()) continue;

        // Result notification: posted for every call the server wants a
        // disposition for (matched leads only — lead_id > 0).
        String direction = metaTypes.get(batchIndex);
        long startedAt = meta.get(batchIndex)[0];
        int duration = (int) meta.get(batchIndex)[1];
        long endedAt = startedAt + duration * 1000L;
        String number = metaNumbers.get(batchIndex);
        int callId = result.optInt("call_id");
        int leadId = result.optInt("lead_id");
        if (callId > 0 && leadId > 0
            && !(("," + sharedPrefs.getString("notified", "") + ",").contains("," + callId + ","))
            && endedAt >= System.currentTimeMillis() - 30 * 60_000L) {
          String leadName = result.optString("lead_name");
          if (leadName.isEmpty()) {
            // If the server sends no name, the cached directory is searched by id. The title falls
            // back to a generic wording when neither source has a name.
            LeadRecord hit = null;
            for (LeadRecord lead : CallOverlay.loadLeadDirectory(context).values()) {
              if (lead.id == leadId) { hit = lead; break; }
            }
            if (hit != null) leadName = hit.name;
          }
          if ("missed".equals(direction) || "rejected".equals(direction)) {
            NotificationManager nm = NotificationHelper.getNotificationManager(context);
            if (nm != null && NotificationHelper.canPostNotifications(context)) {
              // One-tap redial straight from the notification.
              Intent dial = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + number));
              dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              android.app.PendingIntent redial = android.app.PendingIntent.getActivity(context,
                  9_000_000 + callId % 100000, dial,
                  android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
              Notification.Builder builder = NotificationHelper.createBuilder(context, "nxtcentre_calls")
                  .setContentTitle("Missed call from " + (leadName.isEmpty() ? "a lead" : leadName))
                  .setContentText("Call back now, the lead is waiting")
                  .setCategory(Notification.CATEGORY_MISSED_CALL)
                  .setContentIntent(NotificationHelper.buildContentIntent(context, leadId, null, 9_500_000 + callId % 100000))
                  .addAction(new Notification.Action.Builder(null, "Call back", redial).build())
                  .addAction(new Notification.Action.Builder(null, "Open lead",
                      NotificationHelper.buildContentIntent(context, leadId, null, 9_600_000 + callId % 100000)).build());
              // Before Android O, importance comes from the builder priority. From O on it comes
              // from the channel.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH);
              }
              nm.notify(9_000_000 + callId % 100000, builder.build());
            }
            // The call is marked notified even when notifications cannot be posted, so it is never
            // asked about again.
            prefs.markNotified(callId);
          } else if (result.optBoolean("needs_result")
              && duration > 0 && !"matched".equals(result.optString("status"))) {
            // Ask for a call result while the server still needs one.
            String uuid = result.optString("uuid");
            boolean inbound = "incoming".equals(direction);
            NotificationManager nm = NotificationHelper.getNotificationManager(context);
            if (nm != null && NotificationHelper.canPostNotifications(context)) {
              String pretty = duration < 60
                  ? (duration + "s")
                  : (duration / 60 + "m " + (duration % 60) + "s");
              Notification.Builder builder = NotificationHelper.createBuilder(context, "nxtcentre_calls")
                  .setContentTitle((inbound ? "Call from " : "Call with ") + (leadName.isEmpty() ? "lead" : leadName) + " · " + pretty)
                  .setContentText("Tap to add the call result in Call Desk")
                  .setCategory(Notification.CATEGORY_REMINDER)
                  .setContentIntent(NotificationHelper.buildContentIntent(context, leadId, uuid, 8_000_000 + callId % 100000));
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH);
              }
              nm.notify(8_000_000 + callId % 100000, builder.build());
            }
            prefs.markNotified(callId);
          }
        }

        // Register a recording for upload when the server asks.
        if (result.optBoolean("upload_recording")
            && result.optInt("call_id") > 0 && batchIndex < meta.size()) {
          callId = result.optInt("call_id");
          boolean exists = false;
          // A call_id already in the registry is not added a second time, so a resent batch cannot
          // queue the same recording twice.
          for (int j = 0; j < uploads.length(); j++) {
            if (uploads.optJSONObject(j) != null
                && uploads.optJSONObject(j).optInt("call_id") == callId) {
              exists = true;
              break;
            }
          }
          if (!exists) {
            uploads.put(new JSONObject()
                .put("call_id", result.optInt("call_id"))
                .put("start", meta.get(batchIndex)[0])
                .put("duration", meta.get(batchIndex)[1])
                .put("number", metaNumbers.get(batchIndex))
                .put("attempts", 0));
          }
        }
      }
    }

    sharedPrefs.edit().putString("uploads", uploads.toString()).apply();
    // The high-water mark is saved only after every batch has succeeded.
    sharedPrefs.edit().putLong("last_call_ts", lastCallTs).apply();
    // The hand-off's call was uploaded — clear it so the next sync
    // (and the next dial) starts fresh. An unanswered hand-off ages out.
    if (pendingMatched || (pendingCall != null && System.currentTimeMillis() - pendingAt > 3 * 60 * 60_000L)) {
      sharedPrefs.edit().remove("pending_call").apply();
    }
  }

  /** Schedule the 15-minute periodic sync, keeping an existing one. */
  public static void schedulePeriodicSync(Context context) {
    // WorkManager does not allow periodic intervals below 15 minutes. KEEP means repeated calls do
    // not reset the schedule.
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
        SyncWorker.class, 15L, TimeUnit.MINUTES)
        .setConstraints(connectedConstraints())
        .build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "nxtcentre-sync-periodic", ExistingPeriodicWorkPolicy.KEEP, request);
  }

  /** Enqueue one sync after the given delay in seconds, replacing a queued one. */
  public static void scheduleOneTimeSync(Context context, long delaySeconds) {
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
        .setConstraints(connectedConstraints())
        .build();
    // REPLACE means a newer request cancels a queued one and restarts its delay.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "nxtcentre-sync-now", ExistingWorkPolicy.REPLACE, request);
  }

  public static Constraints connectedConstraints() {
    return new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
  }

  /** Normalise a phone number to its last 10 digits for hashing; fewer than 8 digits give "". */
  public static String normalizePhone(String raw) {
    if (raw == null) return "";
    String digits = raw.replaceAll("[^0-9]", "");
    if (digits.length() < 8) return "";
    // A longer number keeps its last 10 digits, which drops country or trunk prefixes. For
    // example, "+91 98765 43210" becomes "9876543210". Numbers with 8 to 10 digits are kept
    // unchanged.
    if (digits.length() > 10) return digits.substring(digits.length() - 10);
    return digits; // 8 to 10 digits as-is
  }

  /** SHA-256(salt + digits), truncated to 16 hex chars — must match server. */
  public static String hashWithSalt(String salt, String numberDigits) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest((salt + numberDigits).getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      // Only the first 8 bytes of the digest are used, giving 16 hex characters.
      for (int i = 0; i < 8; i++) hex.append(String.format("%02x", bytes[i] & 0xff));
      return hex.toString();
    } catch (Exception e) {
      // Any failure yields "", which matches no lead hash that the server sends.
      return "";
    }
  }
}
