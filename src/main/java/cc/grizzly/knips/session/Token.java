/*
 * Holds one OAuth token with its absolute expiry time and persists it as Gson JSON in the app's
 * private SharedPreferences file named after the package, under the key given by R.string.token.
 * The constructor turns the relative expires_in seconds into an absolute expires_at in
 * milliseconds; Gson sets fields directly on read, so a loaded token keeps its stored expires_at
 * instead of recomputing it.
 */
package cc.grizzly.knips.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cc.grizzly.knips.R;

import com.google.gson.Gson;

public class Token {
    private Long expires_in;
    private Long expires_at;
    private String token_type;
    private String refresh_token;
    private String access_token;
    private String scope;

    public Token(Long expiresIn, String tokenType, String refreshToken, String accessToken) {
        expires_in = expiresIn;
        token_type = tokenType;
        refresh_token = refreshToken;
        access_token = accessToken;
        // Example: expiresIn 3600 created at time T gives T + 3,600,000; a null expiresIn throws
        // NullPointerException on unboxing.
        expires_at = expires_in*1000 + System.currentTimeMillis();
    }

    public static Token readToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Null when no token has been written or after deleteToken.
        String tokenJson = settings.getString(context.getString(R.string.token), null);

        Token token = null;

        if (tokenJson != null) {
            Gson gson = new Gson();
            token = gson.fromJson(tokenJson, Token.class);
            Log.d("Session", "Token json read");
        } else {
            Log.d("Session", "Token json == null");
        }

        return token;
    }

    public static void deleteToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // apply() writes in the background, so the key is gone from this SharedPreferences at
        // once, while disk persistence finishes later.
        settings.edit().remove(context.getString(R.string.token)).apply();
    }

    public static boolean writeToken(Context context, Token token) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(token, Token.class);
        // commit() writes synchronously and returns whether the write succeeded.
        return settings.edit().putString(context.getString(R.string.token), json).commit();
    }

    public boolean isExpired() {
        // A 60-second margin: a token expiring at E already counts as expired from E - 60000 ms
        // on.
        return System.currentTimeMillis() >= (getExpires_at() - 60000);
    }


    public Long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
    }

    public Long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(Long expires_at) {
        this.expires_at = expires_at;
    }

    public String getToken_type() {
        // Upper-cases only the first letter, so "bearer" becomes "Bearer"; an empty token_type
        // throws StringIndexOutOfBoundsException.
        return Character.toUpperCase(token_type.charAt(0)) + token_type.substring(1); // Bearer starting with cap
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return "Token{" +
                "expires_in=" + expires_in +
                ", expires_at=" + expires_at +
                ", token_type='" + token_type + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                ", access_token='" + access_token + '\'' +
                ", scope='" + scope + '\'' +
                '}';
    }
}
