package store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

/**
 * The verified browser's Token, kept in the app's preferences so that DelegationService serves
 * only the browser the launcher opened the web app in.
 */
public final class SharedPreferencesTokenStore implements TokenStore {
    public final Context context;

    public SharedPreferencesTokenStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public SharedPreferences preferences() {
        // Kept apart from "nxtcentre_calls" so disconnecting the phone keeps the verified browser.
        return context.getSharedPreferences("nxtcentre_token_store", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        preferences().edit()
                .putString("token", token == null ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP))
                .apply();
    }

    @Override
    public Token load() {
        String stored = preferences().getString("token", null);
        // Nothing stored gives null, and DelegationBinder then refuses every caller.
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
    }
}
