/*
 * Builds and refreshes a setup screen, made entirely in code, that shows whether the phone is
 * paired, which permissions are granted, and which background and sync settings still need
 * attention. onCreate creates the scroll container once and may start pairing on a background
 * thread from intent extras. After that, renderContent draws every visible state: it empties
 * contentLayout and rebuilds all cards from current preferences and system checks. renderContent
 * runs again on each resume and after each permission result, so returning from a settings screen
 * or a permission dialog updates the badges. Small helpers supply the shared text, button, card
 * and rounded-background styling, with sizes converted from dp to pixels.
 */
package in.brivatix.centre;

import store.CallerPrefs;

import pairing.PairingTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import app.leads.ActionClickListener;
import app.leads.CallOverlay;
import app.leads.PermissionGroup;
import app.leads.SetupClickListener;

public class SetupActivity extends Activity {
    /**
     * Colours are parsed once when the class loads and are shared by the helpers and
     * renderContent; PRIMARY_COLOR fills the status bar, filled buttons and badges that still say
     * "Allow".
     */
    public static final int PRIMARY_COLOR = Color.parseColor("#0B2A6F");
    public static final int INK_COLOR = Color.parseColor("#0F172A");
    public static final int MUTED_COLOR = Color.parseColor("#64748B");
    public static final int SUCCESS_COLOR = Color.parseColor("#16A34A");
    public static final int SURFACE_COLOR = Color.parseColor("#F1F5F9");

    /**
     * Bound to the main looper, so runnables posted here from a background thread run on the UI
     * thread, where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreate before the first renderContent call; every render reads pairing state,
     * user name and sync values through it, so rendering must not happen before onCreate.
     */
    public CallerPrefs session;
    public LinearLayout contentLayout;
    /**
     * An empty string means no status line is drawn; any other text appears under the header,
     * green once paired and red otherwise.
     */
    public String statusMessage = "";

    /**
     * Takes the radius in dp and converts it through dp(), so corners look the same size on every
     * screen density.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The single-argument setTextSize treats the value as sp, so text follows the user's font
     * scale; non-bold text keeps the default typeface.
     */
    public final TextView makeTextView(String text, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    /**
     * Every button is full width, 50 dp tall and 10 dp below the previous view, with all-caps
     * turned off so labels show as written; filled buttons are white on primary, the others
     * primary on a light tint.
     */
    public final Button makeButton(String text, boolean filled, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(filled ? Color.WHITE : PRIMARY_COLOR);
        button.setBackground(roundedBackground(filled ? PRIMARY_COLOR : Color.parseColor("#EEF4FD"), 14));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.topMargin = dp(10);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Cards stack vertically with 12 dp between them and 14 dp of inner padding; callers add rows
     * and text, then add the card to contentLayout.
     */
    public final LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(roundedBackground(SURFACE_COLOR, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Multiplies by the display density and rounds to whole pixels; for example, 14 dp at density
     * 2.75 gives 38.5, which rounds to 39 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new CallerPrefs(this);
        getWindow().setStatusBarColor(PRIMARY_COLOR);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(18), dp(18), dp(18), dp(28));
        // A ScrollView holds a single child, so all cards go into contentLayout rather than
        // straight into the scroll view.
        scrollView.addView(contentLayout);
        setContentView(scrollView);

        String pairCode = getIntent().getStringExtra("pair_code");
        if (savedInstanceState == null && pairCode != null && !pairCode.isEmpty()) {
            // Trailing slashes are stripped both before the match and in the value passed on, so
            // an accepted server with one or more trailing slashes is forwarded without them.
            String serverExtra = getIntent().getStringExtra("server");
            // Only the centre's own server is accepted from the intent; anything else falls back to the default.
            String server = (serverExtra != null && serverExtra.replaceAll("/+$", "").matches("https://(www\\.)?centre\\.example")) ? serverExtra.replaceAll("/+$", "") : "https://centre.example";
            // Set before the renderContent call below so the first drawing already shows this
            // line; while the phone is still unpaired it is drawn in red.
            statusMessage = "Connecting this phone…";
            // Pairing only runs when a non-empty "pair_code" extra is present, and only on the first
            // create: a recreated screen (e.g. after rotation) just draws the current state.
            new Thread(new PairingTask(this, pairCode, server, 3)).start();
        }
        // Runs right after the thread starts; onCreate never waits for pairing to finish.
        renderContent();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Also runs right after onCreate, so a fresh screen is built twice; the rebuild here picks
        // up permissions or settings changed while another screen was in front.
        renderContent();
    }

    public final void renderContent() {
        // Without clearing first, each call would append a second copy of every card.
        contentLayout.removeAllViews();

        LinearLayout headerCard = new LinearLayout(this);
        headerCard.setOrientation(LinearLayout.VERTICAL);
        headerCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#0B2A6F"), PRIMARY_COLOR, Color.parseColor("#1E88E5")});
        gradient.setCornerRadius(dp(22));
        headerCard.setBackground(gradient);
        headerCard.addView(makeTextView("NxT Centre · Call tracking", 20, Color.WHITE, true));
        // A missing or empty user_name falls back to generic wording, so the paired header never
        // reads "Connected as " with nothing after it.
        String connectedText = session.isPaired()
                ? "Connected as " + (session.prefs.getString("user_name", "").isEmpty() ? "your centre account" : session.prefs.getString("user_name", ""))
                : "Not connected. Open NxT Centre → Menu → Connect this phone.";
        TextView connectedLabel = makeTextView(connectedText, 14, Color.parseColor("#DCEBFB"), false);
        connectedLabel.setPadding(0, dp(6), 0, 0);
        headerCard.addView(connectedLabel);
        contentLayout.addView(headerCard);

        if (!statusMessage.isEmpty()) {
            TextView statusView = makeTextView(statusMessage, 14, session.isPaired() ? SUCCESS_COLOR : Color.parseColor("#B91C1C"), true);
            statusView.setPadding(dp(4), dp(12), dp(4), 0);
            contentLayout.addView(statusView);
        }

        TextView permissionsTitle = makeTextView("PERMISSIONS", 12, MUTED_COLOR, true);
        permissionsTitle.setPadding(dp(4), dp(18), 0, 0);
        contentLayout.addView(permissionsTitle);

        // Draws one card per group, in the order the list returns them; each card holds a label, a
        // status badge and a description.
        for (PermissionGroup group : CallOverlay.getRequiredPermissions()) {
            LinearLayout card = makeCard();
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 lets the label take all the space left over, which pushes the
            // badge to the right edge.
            row.addView(makeTextView(group.label, 16, INK_COLOR, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            boolean granted = CallOverlay.hasPermissions(this, group);
            TextView badge = makeTextView(granted ? "✓ On" : "Allow", 14, granted ? SUCCESS_COLOR : Color.WHITE, true);
            badge.setPadding(dp(12), dp(6), dp(12), dp(6));
            // A 99 dp radius is more than half the badge height, which gives pill-shaped ends.
            badge.setBackground(roundedBackground(granted ? Color.parseColor("#DCFCE7") : PRIMARY_COLOR, 99));
            // Granted badges get no listener, so tapping "✓ On" does nothing.
            if (!granted) {
                badge.setOnClickListener(new ActionClickListener(1, this, group));
            }
            row.addView(badge);
            card.addView(row);
            TextView description = makeTextView(group.description, 13, MUTED_COLOR, false);
            description.setPadding(0, dp(4), 0, 0);
            card.addView(description);
            contentLayout.addView(card);
        }

        // Caller-ID overlay permission
        LinearLayout overlayCard = makeCard();
        LinearLayout overlayRow = new LinearLayout(this);
        overlayRow.setGravity(Gravity.CENTER_VERTICAL);
        overlayRow.addView(makeTextView("Caller ID on call screen", 16, INK_COLOR, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The overlay permission is not part of getRequiredPermissions(), so it is checked here on its
        // own through Settings.canDrawOverlays.
        boolean haveOverlay = android.provider.Settings.canDrawOverlays(this);
        TextView overlayBadge = makeTextView(haveOverlay ? "✓ On" : "Allow", 14, haveOverlay ? SUCCESS_COLOR : Color.WHITE, true);
        overlayBadge.setPadding(dp(12), dp(6), dp(12), dp(6));
        overlayBadge.setBackground(roundedBackground(haveOverlay ? Color.parseColor("#DCFCE7") : PRIMARY_COLOR, 99));
        if (!haveOverlay) {
            overlayBadge.setOnClickListener(new SetupClickListener(this, 0));
        }
        overlayRow.addView(overlayBadge);
        overlayCard.addView(overlayRow);
        // The lead directory is loaded again on every render so that the count stays current; an
        // empty directory shows 0 leads.
        TextView overlayDesc = makeTextView(
                "When one of your centre's leads calls, their name and stage show on top of the call screen. "
                        + "Lead list on this phone: " + CallOverlay.loadLeadDirectory(this).size() + " leads.", 13, MUTED_COLOR, false);
        overlayDesc.setPadding(0, dp(4), 0, 0);
        overlayCard.addView(overlayDesc);
        contentLayout.addView(overlayCard);

        // Auto-start hint on the listed manufacturers.
        String manufacturerLower = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        // The leading and trailing .* make this a substring test; for example, "Xiaomi" becomes
        // "xiaomi" and shows the card, while a brand not listed shows nothing.
        if (manufacturerLower.matches(".*(xiaomi|redmi|poco|oppo|realme|vivo|iqoo|oneplus|huawei|honor|asus|letv|meizu).*")) {
            LinearLayout card = makeCard();
            card.addView(makeTextView("Auto-start", 16, INK_COLOR, true));
            TextView text = makeTextView("This phone may stop NxT Centre when it is closed, then incoming lead calls are not tracked. Turn on Auto-start / Allow background activity for NxT Centre.", 13, MUTED_COLOR, false);
            text.setPadding(0, dp(4), 0, 0);
            card.addView(text);
            card.addView(makeButton("Open Auto-start settings", false, new SetupClickListener(this, 1)));
            contentLayout.addView(card);
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The card appears only while the app is not exempt from battery optimisation, so it
        // disappears on the next resume once the exemption is granted.
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            LinearLayout card = makeCard();
            card.addView(makeTextView("Background sync", 16, INK_COLOR, true));
            TextView text = makeTextView("Some phones stop apps in the background. Allow NxT Centre to run so calls sync even when the app is closed.", 13, MUTED_COLOR, false);
            text.setPadding(0, dp(4), 0, 0);
            card.addView(text);
            card.addView(makeButton("Allow background", false, new SetupClickListener(this, 2)));
            contentLayout.addView(card);
        }

        if (session.isPaired()) {
            LinearLayout syncCard = makeCard();
            syncCard.addView(makeTextView("Sync", 16, INK_COLOR, true));
            // A value of 0 means no sync has been recorded; otherwise it is shown relative to now,
            // rounded to minutes.
            long lastSyncAt = session.prefs.getLong("last_sync_at", 0);
            String syncLabel = lastSyncAt > 0
                    ? "Last sync " + DateUtils.getRelativeTimeSpanString(lastSyncAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                    : "Not synced yet";
            // A non-empty last_error goes on its own line under the sync time, so a failed sync
            // stays visible until that value is cleared.
            if (!session.prefs.getString("last_error", "").isEmpty()) {
                syncLabel += "\n⚠ " + session.prefs.getString("last_error", "");
            }
            TextView syncInfo = makeTextView(syncLabel, 13, MUTED_COLOR, false);
            syncInfo.setPadding(0, dp(4), 0, 0);
            syncCard.addView(syncInfo);
            syncCard.addView(makeButton("Sync now", false, new SetupClickListener(this, 3)));
            contentLayout.addView(syncCard);
        }

        // The back button is always present; the disconnect button is added only while the phone
        // is paired.
        contentLayout.addView(makeButton("Back to NxT Centre", true, new SetupClickListener(this, 4)));
        if (session.isPaired()) {
            Button disconnectButton = makeButton("Disconnect this phone", false, new SetupClickListener(this, 5));
            // Overrides the colours that makeButton set, so only this button gets the red warning
            // style.
            disconnectButton.setTextColor(Color.parseColor("#DC2626"));
            disconnectButton.setBackground(roundedBackground(Color.parseColor("#FEF2F2"), 14));
            contentLayout.addView(disconnectButton);
        }

        TextView footer = makeTextView("Only calls with your centre's leads are sent to Acme. Personal calls stay on this phone. Calls are not recorded.", 12, MUTED_COLOR, false);
        footer.setPadding(dp(4), dp(16), dp(4), 0);
        footer.setGravity(Gravity.CENTER);
        contentLayout.addView(footer);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every requested permission name is marked as asked in a separate preferences file,
        // whether it was granted or not; an empty array, as when the dialog is cancelled, records
        // nothing.
        for (String permission : permissions) {
            getSharedPreferences("nxtcentre_asked", Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
        }
        if (session.isPaired()) {
            // The follow-up sync is scheduled only for a paired phone; an unpaired phone has no
            // session to sync.
            SyncWorker.scheduleOneTimeSync(this, 1L);
        }
        // Redraws so the badges reflect the grant results at once, without waiting for the next
        // resume.
        renderContent();
    }
}
