package app.shortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * How the launcher opens the web app: as a trusted web activity in the given browser, whose Token
 * goes into the token store so that DelegationService accepts it, or, with no browser or one that
 * can't be bound, in a Custom Tab or the default browser.
 */
public class CustomTabsConfig {
    public final Context context;
    public final String browserPackage;
    public final Integer sessionId;
    public final TokenStore tokenStore;

    public CustomTabsConfig(Context context, String browserPackage, Integer sessionId, TokenStore tokenStore) {
        // The application context lets the config outlive the launcher, which finishes right after
        // launch.
        this.context = context.getApplicationContext();
        this.browserPackage = browserPackage;
        this.sessionId = sessionId;
        this.tokenStore = tokenStore;
    }

    public void launch(final Uri url) {
        if (browserPackage == null) {
            launchFallback(url);
            return;
        }
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                try {
                    // Runs on the binding callback, after launch() has already returned.
                    client.warmup(0L);
                    CustomTabsSession session = client.newSession(null, sessionId);
                    // A browser that refuses a session still gets the page, as a Custom Tab.
                    if (session == null) {
                        launchFallback(url);
                        return;
                    }
                    // Stored before the launch so DelegationBinder accepts this browser from its
                    // first call; tokenStore must be non-null whenever browserPackage is.
                    tokenStore.store(Token.create(browserPackage, context.getPackageManager()));
                    TrustedWebActivityIntent intent = new TrustedWebActivityIntentBuilder(url).build(session);
                    // The launch uses the application context, which can start an activity only in
                    // a new task.
                    intent.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.launchTrustedWebActivity(context);
                } finally {
                    // Unbinding in finally releases the service even if the launch throws.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A failed bind means no callback will come, so the fallback runs here.
        if (!CustomTabsClient.bindCustomTabsService(context, browserPackage, connection)) {
            launchFallback(url);
        }
    }

    /** A Custom Tab in whichever browser takes the link (a plain browser ignores the extras). */
    public void launchFallback(Uri url) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        // Needed for the same reason as the trusted launch: an application context starts no
        // activity without a new task.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.launchUrl(context, url);
    }
}
