/*
 * Shows one of five fixed web pages in a WebView inside a fragment, picked by an integer type.
 * newInstance stores the type in both the field and the arguments bundle. onCreateView reads it
 * back from the arguments, sets up the WebView, and loads the matching URL from Global.
 */
package cc.grizzly.knips;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.grizzly.knips.helper.Global;

public class ContentFragment extends Fragment {

    private TextView mContentTextView;

    private boolean mCenter;
    /**
     * Defaults to 0, which is TYPE_IMPRINT, when neither setType nor the arguments supply a value.
     */
    private int mType;
    public static final int TYPE_IMPRINT    = 0;
    public static final int TYPE_CONTACT    = 1;
    public static final int TYPE_ANB        = 2;
    public static final int TYPE_PRIVACY    = 3;
    public static final int TYPE_TIPS_TRICKS    = 4;

    private static final String PARAM_URL = "PARAM_URL";
    private static final String PARAM_RESOURCE_ID = "PARAM_RESOURCE_ID";
    private static final String PARAM_TYPE = "PARAM_TYPE";

    /**
     * The type also goes into the arguments bundle, which a fragment re-created through the empty
     * constructor gets back.
     */
    public static ContentFragment newInstance(int type) {
        ContentFragment fragment = new ContentFragment();

        fragment.setType(type);
        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    public ContentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);
        if (getArguments() != null) {
            // The arguments value wins, and the field is only the fallback when the key is absent.
            // This lets a fragment re-created by the system keep its page.
            mType = getArguments().getInt(PARAM_TYPE, mType);
        }

        WebView webview = (WebView) rootView.findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links open inside this WebView rather than in another app.
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport, this scales the page so its full width fits the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Values outside 0 to 4 match no case, so the WebView loads nothing and stays blank.
        switch(mType) {
            case TYPE_IMPRINT:
                webview.loadUrl(Global.IMPRESS_URL);
                break;
            case TYPE_CONTACT:
                webview.loadUrl(Global.CONTACT_URL);
                break;
            case TYPE_ANB:
                webview.loadUrl(Global.ANB_URL);
                break;
            case TYPE_PRIVACY:
                webview.loadUrl(Global.PRIVACY_URL);
                break;
            case TYPE_TIPS_TRICKS:
                webview.loadUrl(Global.TIPS_AND_TRICKS_URL);
                break;
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public int getType() {
        return mType;
    }

    /**
     * Arguments set by newInstance override this field in onCreateView, so calling this afterwards
     * does not change which page loads.
     */
    public void setType(int type) {
        this.mType = type;
    }
}
