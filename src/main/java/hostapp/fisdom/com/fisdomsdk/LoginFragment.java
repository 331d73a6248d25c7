/*
 * Makes a WebView the fragment's whole view, wires the shared JavaScript bridge to the activity,
 * and loads the web flow with the user JSON from the fragment's arguments. The activity must
 * implement FragmentInteractionInterface, or the cast fails. Touches report user activity to the
 * host. Page loads show and hide the shared progress dialog. Back first asks the bridge for a page
 * callback.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import hostapp.fisdom.com.fisdomsdk.utils.DialogUtils;

import org.json.JSONObject;

/**
 * Shows the web flow in a WebView. The page calls the host activity through
 * FisdomJavascriptInterface, named "Android" on the page.
 */
public class LoginFragment extends Fragment {
    private WebView webView;

    public static LoginFragment newInstance(Bundle extras) {
        final LoginFragment fragment = new LoginFragment();
        // The extras become the arguments that onCreateView reads for the first load.
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentInteractionInterface host = (FragmentInteractionInterface) requireActivity();
        FisdomJavascriptInterface.getInstance().setHost(host);
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(FisdomJavascriptInterface.getInstance(), "Android");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                host.onUserInteractedWithView();
                // Returning false lets the web view still receive and handle the touch.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // showProgressDialog replaces any earlier dialog, so repeated page starts never
                // stack dialogs.
                DialogUtils.showProgressDialog(view.getContext());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DialogUtils.cancelProgressDialog();
            }
        });
        // The first load uses the newInstance extras; refreshWeb can be called again later with
        // new extras.
        refreshWeb(getArguments());
        return webView;
    }

    /**
     * Loads the web flow, with the user JSON of the extras as "user_data" when they hold one.
     * Returns false when there is no web view yet.
     */
    public boolean refreshWeb(Bundle extras) {
        if (webView == null) {
            return false;
        }
        final String userData = extras == null ? null : extras.getString(FisdomSdkStart.EXTRA_USER_DATA);
        // The JSON text goes into the user_data query parameter, percent-encoded by the Uri
        // builder. Without user data the plain webFlowUrl loads.
        webView.loadUrl(userData == null ? AppConstants.webFlowUrl
                : Uri.parse(AppConstants.webFlowUrl).buildUpon().appendQueryParameter("user_data", userData).build().toString());
        return true;
    }

    public void redirectWebView(String url, JSONObject json) {
        webView.loadUrl(url);
    }

    /**
     * While the page holds the back button, back runs its callback; else the web view goes back.
     * Returns false when it has no history left.
     */
    public boolean goBack() {
        final String callback = FisdomJavascriptInterface.getInstance().backCallback();
        if (callback != null) {
            // Calls the named function with no arguments, so "onBack" becomes "onBack()"; the
            // result is ignored.
            webView.evaluateJavascript(callback + "()", null);
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
