/*
 * Keeps one process-wide login state for an OAuth-style token server: a singleton holding the
 * client credentials, the current Token and one callback that is told whenever the token changes.
 * Password login, external-service login, registration and token refresh each post form fields,
 * parse the JSON reply and, on success, pass it to generateTokenFromREST. That method stores the
 * token, installs it on the singleton and calls the callback. Failures become localized Toasts
 * posted through runOnUiThread, so mContext must be an Activity whenever a request fails. The
 * argument-taking getInstance must run once before the no-argument overload returns anything.
 */
package cc.grizzly.knips.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import cc.grizzly.knips.R;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.http.HttpUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    private final String mRegisterExternalUrl;
    /**
     * Used for both the password grant and the refresh grant; like the other two endpoints it is
     * set only in the constructor.
     */
    private String mTokenUrl;
    private String mRegisterUrl;

    /**
     * The single instance; both getInstance overloads are synchronized on the class while reading
     * or creating it.
     */
    private static Session mSession = null;
    private Context mContext;
    private String mClientId;
    private String mClientSecret;
    /**
     * Null means logged out; it is replaced by setToken, readToken and clearSession.
     */
    private Token mToken;
    /**
     * Called after a new token is installed and after clearSession, on whichever thread did that,
     * so after a network request it runs on a worker thread.
     */
    private StatusCallback mStatusCallback;

    /**
     * Receives the singleton after its login state changed; check isSessionActive to tell a login
     * from a logout.
     */
    public interface StatusCallback {
        void call(Session session);
    }

    /**
     * Only the first call's client_id and client_secret are kept. Later calls replace the context
     * and the callback and reload the stored token, so they drop any token held only in memory.
     */
    public static synchronized Session getInstance(Context context, StatusCallback callback, String client_id, String client_secret) {
        if (mSession == null) {
            Log.d("Session", "Session is null");
            mSession = new Session(context, callback, client_id, client_secret);
        }
        mSession.setCallback(callback);
        // The latest activity takes over, so Toasts and UI posts do not go to a finished one.
        mSession.mContext = context;

        // A failure while reading stored JSON is only logged and leaves the previous in-memory
        // token in place.
        try {
            // readToken returns null when nothing is stored, so this also clears a token held only
            // in memory.
            mSession.setToken(Token.readToken(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSession;
    }

    /**
     * Returns null until the four-argument overload has run at least once.
     */
    public static synchronized Session getInstance() {
        if (mSession == null) {
            return null;
        } else {
            return mSession;
        }
    }

    private Session(Context context, StatusCallback callback, String client_id, String client_secret) {
        mContext = context;
        mStatusCallback = callback;
        mClientId = client_id;
        mClientSecret = client_secret;
        mTokenUrl = Global.DEFAULT_OAUTH_ENDPOINT;
        mRegisterUrl = Global.DEFAULT_REGISTER_ENDPOINT;
        mRegisterExternalUrl = Global.DEFAULT_REGISTER_EXTERNAL_ENDPOINT;
        // getInstance reads the stored token again right after construction, so this first read is
        // overwritten.
        mToken = Token.readToken(context);
    }

    /**
     * Token.isExpired counts the last minute before expiry as expired, so this turns false up to
     * 60 seconds early.
     */
    public boolean isSessionActive() {
        return (mToken != null && !mToken.isExpired());
    }

    /**
     * Returns null for an expired token too; a caller that gets null while getToken() is non-null
     * can try refreshTokenSync or refreshTokenAsync.
     */
    public String getAccessToken() {
        if (mSession != null && isSessionActive()) {
            return mToken.getAccess_token();
        } else {
            return null;
        }
    }

    /**
     * Registers a new account on a background thread; the client id and secret go both into the
     * query string and into the form body. Keys missing from values give null from ArrayMap.get.
     * The dialog is cancelled only on the error paths here; on success control passes to
     * generateTokenFromREST and the status callback.
     */
    public void registerUser(final ProgressDialog dialog, final ArrayMap<String, String> values) {
        Log.d("Session", "Generate Token from registering user");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = mRegisterUrl + "?response_type=token" + "&client_id=" + mClientId + "&client_secret=" + mClientSecret;

                    // The capacity of 2 is only a starting size; the list grows to the 13 fields
                    // added below.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
                    nameValuePairs.add(new BasicNameValuePair("client_secret", mClientSecret));
                    nameValuePairs.add(new BasicNameValuePair("screenname", values.get("screenname")));
                    nameValuePairs.add(new BasicNameValuePair("password", values.get("password")));
                    nameValuePairs.add(new BasicNameValuePair("username", values.get("username")));
                    nameValuePairs.add(new BasicNameValuePair("firstname", values.get("firstname")));
                    nameValuePairs.add(new BasicNameValuePair("lastname", values.get("lastname")));

                    nameValuePairs.add(new BasicNameValuePair("gender", values.get("gender")));
                    nameValuePairs.add(new BasicNameValuePair("phonenumber", values.get("phonenumber")));
                    nameValuePairs.add(new BasicNameValuePair("birthday", values.get("birthday")));
                    nameValuePairs.add(new BasicNameValuePair("city", values.get("city")));
                    nameValuePairs.add(new BasicNameValuePair("postal", values.get("postal")));
                    nameValuePairs.add(new BasicNameValuePair("address", values.get("address")));

                    String response = HttpUtils.createRequestOK(nameValuePairs, url);

                    if (response != null) {
                        JSONObject json = new JSONObject(response);

                        // Any reply without an "error" key is treated as a token; if a token field
                        // is missing, generateTokenFromREST throws JSONException, which ends in
                        // the generic error Toast below.
                        if (!json.has("error")) {  // No error
                            generateTokenFromREST(json);
                        } else { // handling all errors
                            Log.d("Session", response);

                            json.getString("error");
                            String detailed_error = "";

                            // Each known field adds one line in this fixed order, whatever the
                            // JSON order: its first message mapped to a localized string when it
                            // matches the server text exactly, else the raw text. Example:
                            // {"screenname":["No screenname given"],"password":["A password is
                            // required"]} gives no_screenname + "\n" + password_required + "\n".
                            if (json.has("errors")) {
                                JSONObject errors = json.getJSONObject("errors");

                                if (errors.has("screenname")) {
                                    JSONArray screenname_err = errors.getJSONArray("screenname");
                                    // An empty array makes get(0) throw JSONException and a
                                    // non-string element fails the cast; both reach the catch-all
                                    // below and show other_error.
                                    String err = (String) screenname_err.get(0);

                                    if (err.equals("No screenname given")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.no_screenname);
                                    } else if (err.equals("Screenname should be at least 5 chars long")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.short_screenname);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }
                                if (errors.has("phonenumber")) {
                                    JSONArray phonenumber_err = errors.getJSONArray("phonenumber");
                                    String err = (String) phonenumber_err.get(0);

                                    if (err.equals("No phonenumber given")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.no_phonenumber);
                                    } else if (err.equals("Screenname should be at least 5 chars long")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.short_screenname);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }
                                if (errors.has("username")) {
                                    JSONArray username_err = errors.getJSONArray("username");
                                    String err = (String) username_err.get(0);

                                    if (err.equals("Invalid email address")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.invalid_email);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }
                                if (errors.has("password")) {
                                    JSONArray password_err = errors.getJSONArray("password");
                                    String err = (String) password_err.get(0);

                                    if (err.equals("A password is required")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.password_required);
                                    } else if (err.equals("Password should be at least 5 chars long")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.short_password);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }
                                if (errors.has("firstname")) {
                                    JSONArray firstname_err = errors.getJSONArray("firstname");
                                    String err = (String) firstname_err.get(0);
                                    if (err.equals("A firstname is required")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.firstname_required);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }

                                if (errors.has("lastname")) {
                                    JSONArray lastname_err = errors.getJSONArray("lastname");
                                    String err = (String) lastname_err.get(0);
                                    if (err.equals("A lastname is required")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.lastname_required);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                    detailed_error = detailed_error + "\n";
                                }
                                // This field's message is shown as the server sent it, without a
                                // localized mapping.
                                if(errors.has("invalid_mail")){
                                    JSONArray invalid_mail_err = errors.getJSONArray("invalid_mail");
                                    String err = (String) invalid_mail_err.get(0);
                                    detailed_error = detailed_error + err + "\n";
                                }
                            }

                            // A duplicate-account message replaces everything gathered so far;
                            // text containing "Screenname allready exists" selects the screen-name
                            // message, any other match selects the e-mail one. The matched text
                            // must equal the server's wording.
                            if (detailed_error.contains("allready exists")) {
                                if (detailed_error.contains("Screenname allready exists")) {
                                    detailed_error = mContext.getString(R.string.user_exists_user);
                                } else {
                                    detailed_error = mContext.getString(R.string.user_exists_email);
                                }
                            }

                            final String error_message = detailed_error;

                            // An error reply that produced no text, such as one with no "errors"
                            // object or only unlisted fields, is turned into an exception so the
                            // generic message is shown instead of an empty Toast.
                            if (error_message.equals("")) {
                                throw new Exception("Session: Contains error but no messages");
                            }

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, error_message, Toast.LENGTH_LONG).show();
                                    if (dialog != null) dialog.cancel();
                                }
                            });
                        }
                    } else {
                        throw new Exception("Session: Response == null");
                    }

                } catch (Throwable e) {
                    // Catching Throwable means Errors such as a ClassCastException also end in the
                    // generic Toast and a cancelled dialog instead of killing the thread.
                    e.printStackTrace();
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.other_error), Toast.LENGTH_LONG).show();
                            if (dialog != null) dialog.cancel();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Exchanges an access token from an external service for an app token at the external
     * registration endpoint, on a background thread. Unlike registerUser, the dialog is cancelled
     * after both success and failure.
     */
    public void loginByToken(final ProgressDialog dialog, final String service, final String token) {
        Log.d("Session", "Generate Token from token");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = mRegisterExternalUrl + "?response_type=token" + "&client_id=" + mClientId + "&client_secret=" + mClientSecret;

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
                    nameValuePairs.add(new BasicNameValuePair("client_secret", mClientSecret));
                    nameValuePairs.add(new BasicNameValuePair("access_token", token));
                    nameValuePairs.add(new BasicNameValuePair("service", service));

                    String response = HttpUtils.createRequestOK(nameValuePairs, url);

                    if (response != null) {
                        JSONObject json = new JSONObject(response);

                        if (!json.has("error")) {  // No error
                            generateTokenFromREST(json);
                        } else { // handling all errors
                            Log.d("Session", response);

                            json.getString("error");
                            String detailed_error = "";

                            if (json.has("errors")) {
                                // Only one field is reported, in the priority screenname,
                                // username, password, and without a trailing newline; for example
                                // errors for both username and password show only the username
                                // message.
                                JSONObject errors = json.getJSONObject("errors");

                                if (errors.has("screenname")) {
                                    JSONArray screenname_err = errors.getJSONArray("screenname");
                                    String err = (String) screenname_err.get(0);

                                    if (err.equals("No screenname given")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.no_screenname);
                                    } else if (err.equals("Screenname should be at least 5 chars long")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.short_screenname);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                } else if (errors.has("username")) {
                                    JSONArray username_err = errors.getJSONArray("username");
                                    String err = (String) username_err.get(0);

                                    if (err.equals("Invalid email address")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.invalid_email);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                } else if (errors.has("password")) {
                                    JSONArray password_err = errors.getJSONArray("password");
                                    String err = (String) password_err.get(0);

                                    if (err.equals("A password is required")) {
                                        detailed_error = detailed_error + mContext.getString(R.string.password_required);
                                    } else {
                                        detailed_error = detailed_error + err;
                                    }
                                }
                            }

                            final String error_message = detailed_error;

                            // As in registerUser, an error reply with no recognised field text
                            // falls through to the generic other_error Toast.
                            if (error_message.equals("")) {
                                throw new Exception("Session: Contains error but no messages");
                            }

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, error_message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        throw new Exception("Session: Response == null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.other_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Runs on the worker thread after the try and catch, so it is reached whichever
                // branch ran.
                if (dialog != null) dialog.cancel();
            }
        });
        t.start();
    }

    /**
     * Runs the OAuth password grant against the token endpoint on a background thread; unexpected
     * failures are also reported to Crashlytics.
     */
    public void loginUser(final ProgressDialog dialog, final String username, final String password) {
        Log.d("Session", "Generate Token from user credentials");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    nameValuePairs.add(new BasicNameValuePair("username", username));
                    nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
                    nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
                    nameValuePairs.add(new BasicNameValuePair("client_secret", mClientSecret));

                    String response = HttpUtils.createRequestOK(nameValuePairs, mTokenUrl);

                    if (response != null) {
                        JSONObject json = new JSONObject(response);

                        if (!json.has("error")) {  // No error
                            generateTokenFromREST(json);
                        } else { // handling all errors
                            String error = json.getString("error");
                            String error_message = "";

                            // Only these three error codes get their own message; for example
                            // "invalid_grant" shows wrong_credentials, while any other code throws
                            // and ends in the logged generic Toast.
                            if (error.equals("invalid_grant")) {
                                error_message = mContext.getString(R.string.wrong_credentials);
                            } else if (error.equals("invalid_request")) {
                                error_message = mContext.getString(R.string.invalid_request);
                            } else if (error.equals("account_suspended")) {
                                error_message = mContext.getString(R.string.account_suspended);
                            } else {
                                throw new Exception("Session: Other errors");
                            }

                            final String final_error_message = error_message;
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, final_error_message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        throw new Exception("Session: Response == null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.other_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Reached after success, a mapped error or an exception alike.
                if (dialog != null) dialog.cancel();
            }
        });
        t.start();
    }

    /**
     * On any failure, including a missing token, the session is cleared: the stored token is
     * deleted and the callback sees no active session.
     */
    public void refreshTokenAsync() {
        Log.d("Session", "Generate Token from refresh_token");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(!refreshTokenRequest()) {
                    clearSession();
                }
            }
        });
        t.start();
    }

    /**
     * Blocks the calling thread for the whole request and returns false on any failure; unlike the
     * async variant it leaves the current session in place.
     */
    public boolean refreshTokenSync() {
        return refreshTokenRequest();
    }

    /**
     * Returns true once a reply without "error" has been handed to generateTokenFromREST; a
     * storage or callback failure inside that method is handled there by scheduling clearSession,
     * so true does not guarantee a stored token. With no token held, getToken() is null and the
     * resulting exception is caught here, returning false.
     */
    private boolean refreshTokenRequest() {
        Log.d("Session", "refreshTokenRequest");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("refresh_token", getToken().getRefresh_token()));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
            nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
            nameValuePairs.add(new BasicNameValuePair("client_secret", mClientSecret));

            String response = HttpUtils.createRequestOK(nameValuePairs, mTokenUrl);

            if (response != null) {
                Log.d("Session", "refreshTokenRequest: call finished");
                JSONObject json = new JSONObject(response);

                if (!json.has("error")) {

                    Log.d("Session", "refreshTokenRequest: no error");
                    generateTokenFromREST(json);
                } else {
                    String error = json.getString("error");
                    String error_description = null;

                    // The description is optional; when absent the logged and thrown message reads
                    // "<error> : null".
                    if (json.has("error_description")) {
                        error_description = json.getString("error_description");
                    }

                    Log.d("Session", error + " : " + error_description);
                    throw new Exception(error + " : " + error_description);
                }
            } else {
                throw new Exception("Session: Response == null");
            }

        } catch (Exception e) {
            // Every failure shows the generic Toast from both the sync and the async caller, which
            // again needs mContext to be an Activity.
            Crashlytics.logException(e);
            e.printStackTrace();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.other_error), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Reads four required fields before touching any state, so a missing one throws JSONException
     * to the caller and leaves the old token untouched. Example: expires_in 3600 gives a token
     * that expires 3,600,000 ms from now and counts as expired after 3,540,000 ms.
     */
    private void generateTokenFromREST(JSONObject json) throws JSONException {
        Log.d("Session", "generateTokenFromREST");
        String access_token = json.getString("access_token");
        Long expires_in = json.getLong("expires_in");
        String token_type = json.getString("token_type");
        String refresh_token = json.getString("refresh_token");

        try {
            // Setting Token
            Token token = new Token(expires_in, token_type, refresh_token, access_token);

            if (token != null) {
                Log.d("Session", "GeneratingTokenFromRest: token != null");
                // The token is persisted before it is installed in memory and before the callback
                // runs, so the callback can rely on both.
                Token.writeToken(mContext, token);
                mSession.setToken(token);
                mStatusCallback.call(mSession);
            } else {
                throw new Exception("Token: token == null");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.other_error), Toast.LENGTH_LONG).show();
                    mSession.clearSession();
                }
            });
        }
    }

    /**
     * Replaces the in-memory token with the stored one, or with null when nothing is stored.
     */
    public void readToken() {
        mToken = Token.readToken(mContext);
    }

    public Token getToken() {
        return mToken;
    }

    private void setToken(Token token) {
        mToken = token;
    }

    /**
     * Memory is cleared before storage and before the callback, so the callback already sees
     * isSessionActive() as false.
     */
    public void clearSession() {
        mSession.setToken(null);
        Token.deleteToken(mContext);
        mStatusCallback.call(mSession);
    }

    @Override
    public String toString() {
        return "Session{" +
                "mClientId='" + mClientId + '\'' +
                ", mClientSecret='" + mClientSecret + '\'' +
                ", mToken=" + mToken +
                '}';
    }

    /**
     * Holds one callback only; each argument-taking getInstance call replaces it, so the latest
     * caller wins.
     */
    public void setCallback(StatusCallback callback) {
        mStatusCallback = callback;
    }
}
