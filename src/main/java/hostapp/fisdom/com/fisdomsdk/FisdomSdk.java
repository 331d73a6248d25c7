/*
 * Relays session outcomes from the SDK screens to the single Listener the host app registers. Each
 * relay does nothing while no listener is set, and it calls the listener on the caller's thread.
 */
package hostapp.fisdom.com.fisdomsdk;

import org.json.JSONObject;

/**
 * The SDK session: passes what FisdomSdkStart reports on to the host app's listener.
 */
public class FisdomSdk {
    /**
     * The single shared instance; the listener set on it stays until it is replaced.
     */
    private static final FisdomSdk instance = new FisdomSdk();
    private Listener listener;

    public static FisdomSdk getInstance() {
        return instance;
    }

    /** The host app hands its listener in before it starts FisdomSdkStart. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void closeSDK() {
        if (listener != null)
            listener.onSdkClosed();
    }

    /** Tells the host why the session ended, then closes the SDK through killSdk. */
    public void sessionTimedOut(String reason) {
        // The listener hears the reason before killSdk runs. In the tests this order records
        // "timed out: user idle" before "closed".
        if (listener != null)
            listener.onSessionTimedOut(reason);
        FisdomSdkStart.killSdk();
    }

    public void onPaymentRequired(JSONObject responseData) {
        if (listener != null)
            listener.onPaymentRequired(responseData);
    }

    public void sendEventtoNative(JSONObject jsonObject) {
        if (listener != null)
            listener.onEvent(jsonObject);
    }

    public interface Listener {
        void onSdkClosed();

        void onSessionTimedOut(String reason);

        void onPaymentRequired(JSONObject responseData);

        void onEvent(JSONObject event);
    }
}
