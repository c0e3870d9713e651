package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

/**
 * The verified browser's Token, kept in the app's preferences so that DelegationService serves
 * only the browser the launcher opened the web app in.
 */
public final class l_2 implements TokenStore {
    public final Context context;
    public final int kind;

    public l_2(Context context, int kind) {
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    public SharedPreferences preferences() {
        return context.getSharedPreferences("nxtcentre_token_store", 0);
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
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
    }
}
