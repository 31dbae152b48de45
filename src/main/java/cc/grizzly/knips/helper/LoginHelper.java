/*
 * Runs a browser-style OAuth login inside a Dialog. A WebView loads the Google authorization page
 * with the client id, redirect, scope and response type. A WebViewClient then checks each finished
 * page: a URL carrying access_token passes the token to the RegisterCallback with SERVICE_GOOGLE,
 * and a URL with error= reports a failure. The caller must show the returned dialog, and the
 * WebView is kept in a field.
 */
package cc.grizzly.knips.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.grizzly.knips.R;

public class LoginHelper {

    private static String FB_CLIENT_ID = "YOUR_FACEBOOK_CLIENT_ID";
    private static String FB_REDIRECT_URI = "https://www.facebook.com/connect/login_success.html";
    private static String FB_OAUTH_SCOPE = "email";
    private static String FB_RESPONSE_TYPE = "token";

    private static String GP_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static String GP_REDIRECT_URI = "http://localhost/";
    private static String GP_OAUTH_SCOPE = "email";
    private static String GP_RESPONSE_TYPE = "token";

    private final Context mContext;

    private WebView webview;

    public LoginHelper(Context _context){
        mContext = _context;
    }

    public interface RegisterCallback {
        void onResultOK(String service, String accessToken);
        void onResultFailed(String service, String cause);
    }

    public Dialog getGooglePlusLogin(final RegisterCallback callback) {

        final Dialog auth_dialog = new Dialog(mContext);
        auth_dialog.setContentView(R.layout.login_dialog);

        webview = (WebView) auth_dialog.findViewById(R.id.oauth_webview);
        webview.getSettings().setJavaScriptEnabled(true);

        String loadUrl = "https://accounts.google.com/o/oauth2/auth?client_id="
                + GP_CLIENT_ID + "&redirect_uri=" + GP_REDIRECT_URI + "&scope=" + GP_OAUTH_SCOPE + "&response_type=" + GP_RESPONSE_TYPE;
        webview.loadUrl(loadUrl);

        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // the token comes back in the fragment; turn it into a query to parse it
                final String url_ = url.replace("#", "?");

                // For example, "…#access_token=abc&token_type=Bearer" becomes
                // "…?access_token=abc&token_type=Bearer", and getQueryParameter returns "abc".
                // Neither branch closes the dialog, so the caller must dismiss it. A page that
                // finishes twice calls the callback twice.
                if (url_.contains("?access_token=")){
                    Uri uri = Uri.parse(url_);
                    String access_token = uri.getQueryParameter("access_token");
                    callback.onResultOK(Global.SERVICE_GOOGLE, access_token);

                } else if (url_.contains("error=")){
                    callback.onResultFailed(Global.SERVICE_GOOGLE, "Login failed");
                }

            }
        });

        return auth_dialog;
    }
}
