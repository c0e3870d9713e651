/*
 * Matches phone numbers against a locally stored lead directory, shows a draggable card at the top
 * of the screen for a call with a matched lead (or a notification when the card can't be shown),
 * opens WhatsApp chats with a lead, and reports permission and device call state as short strings.
 * The directory is a JSON array in the app's files folder. loadLeadDirectory caches it in
 * leadCache, tied to the file's modification time, and saveLeadDirectory clears that cache.
 * findLead hashes the normalized number with the stored salt and looks up that hash. One live card
 * at a time is held in overlayView, and showCallOverlay removes any previous card before adding a
 * new one.
 */
package app.leads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.brivatix.centre.BridgeActivity;
import in.brivatix.centre.SyncWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CallOverlay {
    /**
     * The order sets priority: the first package found installed is the one sendLeadMessage pins.
     */
    public static final String[] WHATSAPP_PACKAGES = new String[]{"com.whatsapp", "com.whatsapp.w4b"};
    /**
     * Map from hash (the entry's "h" field) to lead. It is valid only while leadCacheModified
     * equals the file's current lastModified.
     */
    public static HashMap<String, LeadRecord> leadCache;
    public static long leadCacheModified;
    /**
     * Non-null only after WindowManager.addView has succeeded, so dismissOverlay removes only a
     * card that was really attached.
     */
    public static LinearLayout overlayView;

    /**
     * Returns null when the number normalizes to empty or when no salt is stored. Otherwise it
     * returns the directory entry whose key equals the salted hash of the normalized number, or
     * null if there is none. The stored keys are hashes, so raw numbers are never compared.
     */
    public static LeadRecord findLead(Context context, String phone) {
        String normalized = SyncWorker.normalizePhone(phone);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("nxtcentre_calls", Context.MODE_PRIVATE);

        if (normalized.isEmpty() || prefs.getString("salt", "").isEmpty()) {
            return null;
        }

        Map<String, LeadRecord> leadMap = loadLeadDirectory(context);
        String hash = SyncWorker.hashWithSalt(prefs.getString("salt", ""), normalized);
        return leadMap.get(hash);
    }

    /**
     * Every permission in the group must be granted. A group with no permissions would count as
     * granted.
     */
    public static boolean hasPermissions(Context context, PermissionGroup group) {
        for (String permission: group.permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Cancels notification 7100 and removes the card. A failed removal is ignored, but overlayView
     * is still cleared, so a later call does not try to remove the same view again.
     */
    public static void dismissOverlay(Context context) {
        Context appContext = context.getApplicationContext(); // Retire the heads-up notification too, then remove the overlay badge
        NotificationManager nm = (NotificationManager) appContext.getSystemService("notification");

        if (nm != null) {
            nm.cancel(7100);
        }

        if (overlayView != null) {
            try {
                ((WindowManager) appContext.getSystemService("window")).removeView(overlayView);
            } catch (Exception e) {
            }

            overlayView = null;
        }
    }

    /**
     * Builds a new list on each call, with keys "calllog", "phone" and, from API 33 on, "notify".
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get two
     * groups.
     */
    public static ArrayList<PermissionGroup> getRequiredPermissions() {
        ArrayList<PermissionGroup> list = new ArrayList<>();

        list.add(new PermissionGroup("calllog", "Call history", "Reads the real duration of calls with your centre's leads only. Personal calls stay on this phone.", new String[]{"android.permission.READ_CALL_LOG"}));
        list.add(new PermissionGroup("phone", "Phone calls", "Starts the call straight from the app and notices when a call ends.", new String[]{"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"}));

        if (Build.VERSION.SDK_INT >= 33) {
            list.add(new PermissionGroup("notify", "Notifications", "Follow-up reminders and new lead alerts.", new String[]{"android.permission.POST_NOTIFICATIONS"}));
        }

        return list;
    }

    /**
     * Returns "" when the id is null or empty, when READ_PHONE_STATE is missing, when no
     * subscription list is available, when nothing matches, or on SecurityException. Otherwise the
     * label uses a 1-based slot, e.g. slot index 0 with carrier "Acme" gives "SIM 1 · Acme", and
     * without a carrier name just "SIM 1".
     */
    public static String describeSim(Context context, String subscriptionId) {
        if (subscriptionId != null && !subscriptionId.isEmpty() && context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            try {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService("telephony_subscription_service");
                List<SubscriptionInfo> subs = sm != null ? sm.getActiveSubscriptionInfoList() : null;

                if (subs == null) {
                    return "";
                }

                for (SubscriptionInfo s: subs) {
                    String subIccId = s.getIccId();

                    // A subscription matches if the id equals its numeric subscription id as text,
                    // or if the id starts with the first 18 characters of its ICC id (or the whole
                    // ICC id if shorter). An empty or null ICC id never matches this second way.
                    if (subscriptionId.equals(String.valueOf(s.getSubscriptionId())) || (subIccId != null && !subIccId.isEmpty() && subscriptionId.startsWith(subIccId.substring(0, Math.min(subIccId.length(), 18))))) {
                        CharSequence carrierName = s.getCarrierName();
                        return "SIM " + (s.getSimSlotIndex() + 1) + (carrierName != null && carrierName.length() > 0 ? " · " + carrierName : "");
                    }
                }
            } catch (SecurityException e) {
            }
        }

        return "";
    }

    /**
     * Synchronized with saveLeadDirectory, so a read never sees a half-written file through the
     * shared cache.
     */
    public static synchronized Map<String, LeadRecord> loadLeadDirectory(Context context) {
        File file = new File(context.getFilesDir(), "lead_directory.json");

        // For a missing file, lastModified is 0. An empty map cached for a missing file therefore
        // keeps being returned until the file appears.
        if (leadCache != null && leadCacheModified == file.lastModified()) {
            return leadCache;
        }

        HashMap<String, LeadRecord> map = new HashMap<>();

        if (file.exists()) {
            try (FileInputStream stream = new FileInputStream(file)) {
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                int read = 0;

                // A single read may return fewer bytes than asked for, so it loops until the whole
                // length is in or the stream ends early.
                while (read < size) {
                    int chunk = stream.read(bytes, read, size - read);

                    if (chunk <= 0) {
                        break;
                    }

                    read += chunk;
                }

                JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    // Missing fields become "" (or 0 for id) through optString/optInt. If two
                    // entries share the same "h", the later one replaces the earlier.
                    map.put(entry.optString("h"), new LeadRecord(entry.optInt("id"), entry.optString("n"), entry.optString("s"), entry.optString("o")));
                }
            } catch (Exception e) {
            }
        }

        // If parsing failed partway, the entries put before the error are kept and cached as the
        // directory until the file changes.
        leadCache = map;
        leadCacheModified = file.lastModified();
        return map;
    }

    /**
     * Reduces the number to digits, drops a leading 0 from an 11-digit number and prefixes 91 to a
     * 10-digit one. For example, "098765 43210" becomes "09876543210", then "9876543210", then
     * "919876543210". A 12-digit "+91 98765 43210" passes through unchanged. A null phone becomes
     * "" and is rejected below.
     */
    public static void sendLeadMessage(BridgeActivity activity, String phone, String text, String mediaUrl, String mediaType) {
        String digits;

        if (phone == null) {
            digits = "";
        } else {
            digits = phone.replaceAll("[^0-9]", "");
        }

        if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }

        String number = digits;

        if (digits.length() == 10) {
            number = "91" + digits;
        }

        int index = 0;

        String pkg;
        // Tries the packages in WHATSAPP_PACKAGES order; the bound of 2 equals that array's
        // length. pkg stays null when neither package is installed, and launchWhatsAppChat then
        // leaves the intent implicit.
        while (true) {
            if (index >= 2) {
                pkg = null;
                break;
            }

            pkg = WHATSAPP_PACKAGES[index];

            try {
                activity.getPackageManager().getPackageInfo(pkg, 0);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                ++index;
            }
        }

        Context appContext = activity.getApplicationContext();

        // Anything under 10 digits after the steps above is rejected. In the attachment branch the
        // activity is not finished here; that is left to the ShareTask started on a new thread.
        if (number.length() < 10) {
            Toast.makeText(activity, "This lead has no valid phone number", Toast.LENGTH_LONG).show();
            activity.finish();
        } else if (mediaUrl != null && mediaUrl.startsWith("https://")) {
            Toast.makeText(activity, "Preparing the attachment…", Toast.LENGTH_SHORT).show();
            (new Thread(new ShareTask(mediaType, mediaUrl, appContext, activity, number, text, pkg))).start();
        } else {
            launchWhatsAppChat(activity, number, text, pkg);
            activity.finish();
        }
    }

    /**
     * Builds a wa.me link with the text URL-encoded, where null text becomes an empty message. If
     * the retry without a package also finds no handler, the ActivityNotFoundException reaches the
     * caller.
     */
    public static void launchWhatsAppChat(BridgeActivity activity, String phone, String text, String pkg) {
        String messageText = text;

        if (text == null) {
            messageText = "";
        }

        Intent whatsappIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(messageText))); // Pin the detected WhatsApp package explicitly; fall back to an implicit intent if it can't handle the link.

        if (pkg != null) {
            whatsappIntent.setPackage(pkg);
        }

        // NEW_TASK lets the link open outside the activity's task, even when the activity finishes
        // straight after.
        whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(whatsappIntent);
        } catch (ActivityNotFoundException e) {
            whatsappIntent.setPackage(null);
            activity.startActivity(whatsappIntent);
        }
    }

    /**
     * Replaces the whole file with the array's JSON. A write failure is swallowed, and the cache
     * is cleared either way.
     */
    public static synchronized void saveLeadDirectory(Context context, JSONArray directory) {
        try (FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), "lead_directory.json"))) {
            stream.write(directory.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
        }

        // Clearing the cache forces the next load to parse the file again, even if the file's
        // modification time did not visibly change from the cached one.
        leadCache = null;
    }

    /**
     * Shows a notification instead when overlay permission is missing or when building or adding
     * the card throws. Otherwise it removes any earlier card and adds a new one. Sizes are given
     * in dp and multiplied by display density, e.g. 46 dp at density 3 gives a 138 px badge.
     */
    public static void showCallOverlay(final Context context, LeadRecord lead, boolean incoming) {
        String name = lead.name;
        String label = lead.label;
        String subtitle = lead.subtitle;
        int id = lead.id;
        Context appContext = context.getApplicationContext();

        if (!Settings.canDrawOverlays(appContext)) {
            NotificationHelper.showLeadNotification(appContext, lead, incoming);
        } else {
            dismissOverlay(appContext);

            try {
                WindowManager wm = (WindowManager) appContext.getSystemService("window");
                float dp = appContext.getResources().getDisplayMetrics().density;
                final LinearLayout card = new LinearLayout(appContext);
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding((int) (14 * dp), (int) (14 * dp), (int) (8 * dp), (int) (14 * dp));
                GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#0B2A6F"), Color.parseColor("#0B2A6F"), Color.parseColor("#1E88E5")});
                cardBg.setCornerRadius(20 * dp);
                card.setBackground(cardBg);
                card.setElevation(12 * dp); // Initials badge
                TextView initials = new TextView(appContext);
                // Takes the first letter of the first two words of the trimmed name: "asha  rao"
                // gives "AR", "Asha" gives "A", and an empty name splits into one empty part,
                // leaving the fallback "L".
                String[] parts = name.trim().split("\\s+");
                StringBuilder initialsText = new StringBuilder();
                String letter = "L";

                if (parts.length > 0) {
                    String part = parts[0];

                    if (!part.isEmpty()) {
                        letter = part.substring(0, 1);
                    }
                }

                initialsText.append(letter);
                // Reset so a single-word name adds nothing for the second letter.
                letter = "";

                if (parts.length > 1) {
                    String part = parts[1];

                    if (!part.isEmpty()) {
                        letter = part.substring(0, 1);
                    }
                }

                String initialsStr = initialsText.append(letter).toString();

                initials.setText(initialsStr.toUpperCase());
                initials.setTextColor(Color.WHITE);

                initials.setTypeface(Typeface.DEFAULT_BOLD);
                initials.setTextSize(16);
                initials.setGravity(Gravity.CENTER);
                GradientDrawable initialsBg = new GradientDrawable();
                initialsBg.setColor(Color.parseColor("#33FFFFFF"));
                initialsBg.setCornerRadius(14 * dp);
                initials.setBackground(initialsBg);
                card.addView(initials, new LinearLayout.LayoutParams((int) (46 * dp), (int) (46 * dp)));


                LinearLayout textCol = new LinearLayout(appContext);
                textCol.setOrientation(LinearLayout.VERTICAL);
                textCol.setPadding((int) (12 * dp), 0, (int) (6 * dp), 0);
                TextView titleText = new TextView(appContext);
                String title;
                if (incoming) {
                    title = "NxT Centre · LEAD CALLING";
                } else {
                    title = "NxT Centre · CALLING LEAD";
                }

                titleText.setText(title);
                titleText.setTextColor(Color.parseColor("#C7D2FE"));
                titleText.setTextSize(10.5F);
                titleText.setTypeface(Typeface.DEFAULT_BOLD);
                titleText.setLetterSpacing(0.08F);
                TextView nameText = new TextView(appContext);
                nameText.setText(name);
                nameText.setTextColor(Color.WHITE);
                nameText.setTextSize(18);
                nameText.setTypeface(Typeface.DEFAULT_BOLD);
                nameText.setSingleLine(true);
                TextView infoText = new TextView(appContext);
                StringBuilder infoBuilder = new StringBuilder();

                String primaryInfo;
                // An empty label falls back to the id, e.g. "Lead #42". A subtitle is added after
                // a spaced dot, as in "Lead #42  ·  Evening batch".
                if (label.isEmpty()) {
                    primaryInfo = "Lead #" + id;
                } else {
                    primaryInfo = label;
                }

                infoBuilder.append(primaryInfo);
                String secondaryInfo;
                if (subtitle.isEmpty()) {
                    secondaryInfo = "";
                } else {
                    secondaryInfo = "  ·  " + subtitle;
                }

                String info = infoBuilder.append(secondaryInfo).toString();

                infoText.setText(info);
                infoText.setTextColor(Color.parseColor("#DCEBFB"));
                infoText.setTextSize(13);
                infoText.setSingleLine(true);
                textCol.addView(titleText);
                textCol.addView(nameText);
                textCol.addView(infoText);
                // Width 0 with weight 1 makes the text column take whatever width is left between
                // the badge and the two buttons, and the single-line texts are cut to fit it.
                card.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView openBtn = new TextView(appContext);
                openBtn.setText("Open");
                openBtn.setTextColor(Color.parseColor("#3730A3"));
                openBtn.setTypeface(Typeface.DEFAULT_BOLD);
                openBtn.setTextSize(13);
                openBtn.setGravity(Gravity.CENTER);
                GradientDrawable openBg = new GradientDrawable();
                openBg.setColor(Color.WHITE);
                openBg.setCornerRadius(12 * dp);
                openBtn.setBackground(openBg);
                openBtn.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
                PendingIntent openIntent = NotificationHelper.buildContentIntent(appContext, id, null, 7200);
                // The Open tap sends this intent and then dismisses the card (kind 0 in
                // ActionClickListener).
                openBtn.setOnClickListener(new ActionClickListener(0, openIntent, appContext));
                card.addView(openBtn); // Close button
                TextView closeBtn = new TextView(appContext);
                closeBtn.setText("✕");
                closeBtn.setTextColor(Color.parseColor("#DCEBFB"));
                closeBtn.setTextSize(16);
                closeBtn.setGravity(Gravity.CENTER);
                closeBtn.setOnClickListener(new PermissionClickListener(appContext, 2));
                card.addView(closeBtn, new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp)));
                // API 26+ requires TYPE_APPLICATION_OVERLAY. Older versions use TYPE_PHONE.
                int overlayType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // NOT_FOCUSABLE keeps key input, such as the back key, with the app underneath.
                // SHOW_WHEN_LOCKED together with the top gravity places the card over the lock
                // screen, 96 dp below the top.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, overlayType,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP;
                params.x = 0;
                params.y = (int) (96 * dp);
                params.horizontalMargin = 0.03F; // Dragging vertically

                // The listener gets the same params object that is passed to addView, so its
                // changes to y move this window.
                card.setOnTouchListener(new DragTouchListener(params, wm));
                wm.addView(card, params);
                // Stored only after addView succeeds. The catch below resets it, so a failed add
                // leaves no reference to a detached view.
                overlayView = card;
            } catch (Exception e) {
                overlayView = null;

                NotificationHelper.showLeadNotification(appContext, lead, incoming);
            }
        }
    }

    /**
     * Joins each required group's key with 1 for granted or 0 for not granted, in the order of
     * getRequiredPermissions, e.g. "calllog=1,phone=0,notify=1". On devices below API 33 there is
     * no notify part.
     */
    public static String getPermissionStatus(Context context) {
        StringBuilder sb = new StringBuilder();

        for (PermissionGroup group: getRequiredPermissions()) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(group.key).append('=').append(hasPermissions(context, group) ? '1' : '0');
        }

        return sb.toString();
    }

    /**
     * Returns "dialer=<default dialer package, at most 40 characters>;rec=<count>", e.g.
     * "dialer=com.example.dialer;rec=4". The count becomes "noperm" when audio read access is
     * missing. An empty dialer part means there is no default dialer or the lookup threw.
     */
    public static String buildCallSummary(Context context) {
        String dialer = "";

        String defaultDialer;
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService("telecom");
            if (tm != null && tm.getDefaultDialerPackage() != null) {
                defaultDialer = tm.getDefaultDialerPackage();
            } else {
                defaultDialer = "";
            }

            dialer = defaultDialer;
        } catch (Exception e) {
        }

        // From API 33 audio files need READ_MEDIA_AUDIO; earlier versions use
        // READ_EXTERNAL_STORAGE.
        boolean newMediaPermissions = Build.VERSION.SDK_INT >= 33;

        String audioPermission;

        if (newMediaPermissions) {
            audioPermission = "android.permission.READ_MEDIA_AUDIO";
        } else {
            audioPermission = "android.permission.READ_EXTERNAL_STORAGE";
        }

        boolean audioPerm = false;

        if (context.checkSelfPermission(audioPermission) == PackageManager.PERMISSION_GRANTED) {
            audioPerm = true;
        }

        int recCount = 0;
        List newest = new ArrayList();
        HashMap folders = new HashMap();

        if (audioPerm) {
            try {
                // From API 29 the folder comes from relative_path, a folder only. Earlier versions
                // use _data, which is the full file path.
                Uri uri = Build.VERSION.SDK_INT >= 29 ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String pathCol = Build.VERSION.SDK_INT >= 29 ? "relative_path" : "_data";
                String[] cols = new String[]{"_display_name", pathCol, "date_added"};
                // date_added is in seconds, so the cutoff is the current time in seconds minus
                // 2,592,000 seconds (30 days).
                long recentCutoffSecs = System.currentTimeMillis() / 1000L - 2592000L;
                String[] args = new String[]{String.valueOf(recentCutoffSecs)};
                Cursor cur = context.getContentResolver().query(uri, cols, "date_added > ?", args, "date_added DESC");

                try {
                    Cursor c = cur;

                    while (c != null && c.moveToNext()) {
                        String name = c.getString(0) == null ? "" : c.getString(0);
                        String path = c.getString(1) == null ? "" : c.getString(1);
                        String hay = ((path + "/" + name).toLowerCase(Locale.ROOT));

                        // Counts a file when its lowercased path plus name contains "call",
                        // "record" or "rec_". Files whose text contains "whatsapp" are skipped
                        // entirely and never reach the folder tally.
                        if (hay.contains("call") || hay.contains("record") || hay.contains("rec_")) {
                            if (!hay.contains("whatsapp")) {
                                ++recCount;
                            } else {
                                continue;
                            }

                            String folder = path;
                            // Before API 29 the value is a full path, so the file name is cut off,
                            // e.g. "/sdcard/Call/a.m4a" becomes "/sdcard/Call".
                            if (path.contains("/") && Build.VERSION.SDK_INT < 29) {
                                folder = path.substring(0, path.lastIndexOf('/'));
                            }

                            // Long folder names keep their last 59 characters behind an ellipsis,
                            // giving 60 characters in all.
                            if (folder.length() > 60) {
                                folder = "…" + folder.substring(folder.length() - 59);
                            }

                            Object count = folders.get(folder);
                            folders.put(folder, count != null ? ((Integer) count) + 1 : 1);
                            // Rows arrive newest first, so this keeps the three most recent
                            // matches, each as its name plus the time it was added.
                            if (newest.size() < 3) {
                                StringBuilder entry = new StringBuilder(name);
                                entry.append("  ·  ").append(DateFormat.format("dd MMM, hh:mm a", c.getLong(2) * 1000L));
                                newest.add(entry.toString());
                            }
                        }
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }

                }
            } catch (Exception e) {
            }

            int best = 0;

            for (Map.Entry entry: (Set<Map.Entry>) folders.entrySet()) {
                if ((Integer) entry.getValue() > best) {
                    best = (Integer) entry.getValue();
                }
            }
        }

        String dialerShort;

        // If the query throws, the count keeps the number reached before the error.
        if (dialer.length() > 40) {
            dialerShort = dialer.substring(0, 40);
        } else {
            dialerShort = dialer;
        }

        String recStr;

        if (audioPerm) {
            recStr = String.valueOf(recCount);
        } else {
            recStr = "noperm";
        }

        return "dialer=" + dialerShort + ";rec=" + recStr;
    }
}
