/*
 * Bridges the page's JavaScript to the host activity. Each @JavascriptInterface method is called
 * off the main thread, parses any JSON argument, and posts the call to the main looper. There it
 * runs on the FragmentInteractionInterface given to setHost; the posted runnables read host only
 * when they run, so setHost must come before the page calls in. The Java-side back state is keyed
 * by fragmentIndex, which setFragmentIndex chooses and backCallback reads.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object that the page calls. Each call reaches the host activity on the main thread; a JSON
 * argument that does not parse drops the call. It also keeps, per web view index, whether the
 * page holds the back button and the callback that back then runs.
 */
public class FisdomJavascriptInterface {
    /**
     * One instance for the process, so the web view and the activity's back handling share the
     * same back state.
     */
    private static final FisdomJavascriptInterface instance = new FisdomJavascriptInterface();
    /**
     * Keyed by web view index; an index never put reads as false here and as null in
     * backCallbacks.
     */
    private final SparseBooleanArray backControl = new SparseBooleanArray();
    private final SparseArray<String> backCallbacks = new SparseArray<>();
    /**
     * The index used by the non-annotated back methods and by backCallback; it is 0 until
     * setFragmentIndex changes it.
     */
    private int fragmentIndex;
    private FragmentInteractionInterface host;

    public static FisdomJavascriptInterface getInstance() {
        return instance;
    }

    void setHost(FragmentInteractionInterface host) {
        this.host = host;
    }

    public void setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
    }

    /**
     * Stores the callback at the current index; with status true, backCallback returns it. Only
     * successCallback is kept.
     */
    public void takeBackButtonControl(boolean status, String successCallback, String failureCallback) {
        backControl.put(fragmentIndex, status);
        backCallbacks.put(fragmentIndex, successCallback);
    }

    /**
     * Changes only the flag and leaves the stored callback, so setting true again makes
     * backCallback return it again.
     */
    public void resetBackButtonControl(boolean status) {
        backControl.put(fragmentIndex, status);
    }

    /** The page's back callback at the current index, or null while back follows its own rule. */
    String backCallback() {
        // Example: after takeBackButtonControl(true, "onBack", ...) at index 0 this gives
        // "onBack"; after resetBackButtonControl(false) it gives null.
        return backControl.get(fragmentIndex) ? backCallbacks.get(fragmentIndex) : null;
    }

    private void post(Runnable call) {
        // Views may only be touched on the main thread, so every bridge call is queued there
        // rather than run on the JavaScript thread.
        new Handler(Looper.getMainLooper()).post(call);
    }

    private static JSONObject parse(String json) {
        try {
            // Any text that is not a JSON object, such as "not json" or an array, throws here and
            // yields null.
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    @JavascriptInterface
    public void exitFisdomSDK() {
        post(new Runnable() {
            @Override
            public void run() {
                host.exitFisdomSDK();
            }
        });
    }

    @JavascriptInterface
    public void hideActionBar(final boolean hide) {
        post(new Runnable() {
            @Override
            public void run() {
                host.hideActionBar(hide);
            }
        });
    }

    @JavascriptInterface
    public void manageToolBar(final boolean show) {
        post(new Runnable() {
            @Override
            public void run() {
                host.manageToolBar(show);
            }
        });
    }

    @JavascriptInterface
    public void onPaymentRequired(String json) {
        // Parsing happens on the calling thread, so a bad argument is dropped at once and nothing
        // is posted.
        final JSONObject responseData = parse(json);
        if (responseData != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    host.onPaymentRequired(responseData);
                }
            });
        }
    }

    @JavascriptInterface
    public void removeInactivityHandler() {
        post(new Runnable() {
            @Override
            public void run() {
                host.removeInactivityHandler();
            }
        });
    }

    /**
     * These bridge overloads carry the index from the page and hand it to the host, which decides
     * what to store; they do not themselves change this object's back state.
     */
    @JavascriptInterface
    public void resetBackButtonControl(final int fragmentIndex, final boolean back) {
        post(new Runnable() {
            @Override
            public void run() {
                host.resetBackButtonControl(fragmentIndex, back);
            }
        });
    }

    @JavascriptInterface
    public void restartInactivityTimer() {
        post(new Runnable() {
            @Override
            public void run() {
                host.restartInactivityTimer();
            }
        });
    }

    @JavascriptInterface
    public void sendEventtoPlatform(String json) {
        final JSONObject event = parse(json);
        if (event != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    host.sendEventtoPlatform(event);
                }
            });
        }
    }

    @JavascriptInterface
    public void setActionBarTitle(final String title) {
        post(new Runnable() {
            @Override
            public void run() {
                host.setActionBarTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void setUpIcon(final int icon) {
        post(new Runnable() {
            @Override
            public void run() {
                host.setUpIcon(icon);
            }
        });
    }

    @JavascriptInterface
    public void takeBackButtonControl(final int fragmentIndex, final boolean back, final String successCallback, final String failureCallback) {
        post(new Runnable() {
            @Override
            public void run() {
                host.takeBackButtonControl(fragmentIndex, back, successCallback, failureCallback);
            }
        });
    }

    @JavascriptInterface
    public void thirdPartyReceived(String json) {
        final JSONObject thirdParty = parse(json);
        if (thirdParty != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    host.thirdPartyReceived(thirdParty);
                }
            });
        }
    }
}
