/*
 * Hosts the SDK's web screen, showing a LoginFragment in its container and refreshing the existing
 * fragment when a new intent arrives, or replacing it when the refresh fails. It implements
 * FragmentInteractionInterface so the fragment can drive the toolbar, back-button handling,
 * payment and event forwarding and exit, passing most of these on to the FisdomSdk or
 * FisdomJavascriptInterface singletons. An inactivity runnable, posted from onResume, compares the
 * time since the last recorded interaction with AppConstants.inactivityMaxDuration and reports a
 * timeout to FisdomSdk. The static myActvity reference lets killSdk finish the current screen and
 * close the SDK without holding an instance.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import hostapp.fisdom.com.fisdomsdk.utils.DialogCallback;
import hostapp.fisdom.com.fisdomsdk.utils.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FisdomSdkStart extends AppCompatActivity implements FragmentInteractionInterface {
    /**
     * Key under which getIntent stores the user data as a JSON string; the key is absent when
     * getIntent receives null.
     */
    static final String EXTRA_USER_DATA = "hostapp.fisdom.com.fisdomsdk.FisdomSdkStart.Extra.EXTRA_USER_DATA";
    /**
     * Static so that killSdk can finish the running screen from anywhere; each onCreate overwrites
     * it and onDestroy clears it.
     */
    public static AppCompatActivity myActvity;
    public Toolbar toolbar;
    /**
     * Set by thirdPartyReceived and read by showPopUp and redirectWebView; showPopUp expects it to
     * hold a "dialog" object.
     */
    private JSONObject thirdPartyArguments;
    /**
     * Filled by setupActionObject; after that call negativeAction is always non-null, while
     * positiveAction is set only once an entry named "positive" has been seen.
     */
    private ActionConfig positiveAction;
    private ActionConfig negativeAction;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs the
     * activity, the main thread.
     */
    private final Handler inactivityHandler = new Handler();
    private Runnable inactivityRunnable;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last interaction; set in onCreate,
     * onNewIntent, onBackPressed and onUserInteractedWithView, and read by the inactivity
     * runnable.
     */
    private long lastInteractionTimeStamp;
    /**
     * True once the runnable has rescheduled itself and false after a timeout; it is only checked
     * while the runnable has not been created yet.
     */
    private boolean isRunning = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start this screen; the whole extras
     * bundle later reaches LoginFragment.newInstance through launchWebView.
     */
    public static Intent getIntent(Context context, JSONObject mUserDataForWhitelistJson) {
        final Intent intent = new Intent(context, FisdomSdkStart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // prepare bundle for intent
        final Bundle extras = new Bundle();
        if (mUserDataForWhitelistJson != null)
            extras.putString(EXTRA_USER_DATA, mUserDataForWhitelistJson.toString());
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Works even when no screen is registered, since the finish step is then skipped and only the
     * dialog and SDK are closed.
     */
    public static void killSdk() {
        DialogUtils.cancelProgressDialog();
        if (FisdomSdkStart.myActvity != null)
            FisdomSdkStart.myActvity.finish();
        FisdomSdk.getInstance().closeSDK();
    }

    private void launchWebView(Bundle extras) {
        // Calls that arrive while the activity is finishing do nothing.
        if (this.isFinishing()) {
            return;
        }
        boolean success = false;
        // Reuses the fragment in the container when it is a LoginFragment; a false result or any
        // exception from refreshWeb counts as failure.
        final Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (oldFragment instanceof LoginFragment) {
            try {
                success = ((LoginFragment) oldFragment).refreshWeb(extras);
            } catch (Exception e) {
            }
        }
        // fall back to a fresh web view fragment when the existing one could not be refreshed
        if (!success) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The "login_webview" tag is what onBackPressed and redirectWebView look the fragment
            // up by.
            fragmentTransaction.replace(R.id.container, LoginFragment.newInstance(extras), "login_webview");
            fragmentTransaction.commit();
        }

    }

    @Deprecated
    private void redirectWebView(String url) {
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("login_webview");

        if (oldFragment != null) {
            ((LoginFragment) oldFragment).redirectWebView(url, thirdPartyArguments);
        }
    }

    /**
     * Reads the three keys in order, and a missing key throws and stops there; for example, an
     * entry without "action_type" keeps its action_text but leaves actionType and redirectUrl
     * null.
     */
    private void setValues(ActionConfig action, JSONObject jsonObject) {

        try {
            action.actionText = jsonObject.getString("action_text");
            action.actionType = jsonObject.getString("action_type");
            action.redirectUrl = jsonObject.getString("redirect_url");
        } catch (JSONException e) {

        }

    }

    /**
     * Any entry whose "action_name" is not "positive" in any letter case becomes the negative
     * action, and a later entry of the same kind replaces an earlier one, so [positive, dismiss,
     * back] ends with "back" as negativeAction. An entry without "action_name" stops the loop and
     * keeps what was set before it.
     */
    private void setupActionObject(JSONArray jsonArray) {

        int k = 0;

        try {
            for (; k < jsonArray.length(); ++k) {

                JSONObject json = jsonArray.getJSONObject(k);

                if (json.getString("action_name").equalsIgnoreCase("positive")) {
                    ActionConfig positiveAction = new ActionConfig();
                    setValues(positiveAction, json);

                    this.positiveAction = positiveAction;
                } else {

                    ActionConfig negativeAction = new ActionConfig();
                    setValues(negativeAction, json);
                    this.negativeAction = negativeAction;
                }
            }
        } catch (JSONException e) {
        }

        // Without a negative entry, a default cancel action with empty text and URL is used; its
        // empty URL makes onCancel in showPopUp return without redirecting.
        if (this.negativeAction == null) {
            this.negativeAction = new ActionConfig();
            this.negativeAction.actionText = "";
            this.negativeAction.actionType = "cancel";
            this.negativeAction.redirectUrl = "";
        }

    }

    /**
     * The toolbar starts hidden until manageToolBar(true) is called, and its close icon routes to
     * onBackPressed, so closing goes through the same web-history check as the back key.
     */
    private void setupToolbar(String icon) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.close);
        toolbar.setBackgroundColor(Color.BLACK);
        manageToolBar(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Deprecated
    private void showPopUp() {

        try {
            // Needs a "dialog" object with an "action" array and a "message"; a missing key ends
            // the method without showing a dialog.
            JSONObject json = this.thirdPartyArguments.getJSONObject("dialog");
            setupActionObject(json.getJSONArray("action"));
            DialogUtils.verificationDialog(this, positiveAction.actionText, negativeAction.actionText, json.getString("message"), false, new DialogCallback() {
                @Override
                public void onOK() {
                    manageToolBar(false);
                    redirectWebView(positiveAction.redirectUrl);
                    FisdomJavascriptInterface.getInstance().setFragmentIndex(0);
                }

                @Override
                public void onCancel() {
                    if (negativeAction.redirectUrl.isEmpty()) {
                        return;
                    }
                    manageToolBar(false);
                    redirectWebView(negativeAction.redirectUrl);
                    FisdomJavascriptInterface.getInstance().setFragmentIndex(0);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * The runnable is created on the first call only and reused afterwards, even after a timeout;
     * each call posts it to run at once.
     */
    private void startInactivityHandler() {
        if (null == inactivityRunnable && !isRunning) {

            inactivityRunnable = new Runnable() {
                @Override
                public void run() {
                    // Divides the elapsed milliseconds by 1000 and compares whole seconds with the
                    // limit; with a limit of 300, an interaction 310000 ms ago gives 310 >= 300
                    // and times out, while 250000 ms gives 250 and the check is posted again.
                    if ((SystemClock.elapsedRealtime() - lastInteractionTimeStamp) / 1000 >= AppConstants.inactivityMaxDuration) {
                        //stop handler
                        inactivityHandler.removeCallbacks(inactivityRunnable);
                        isRunning = false;
                        FisdomSdk client = FisdomSdk.getInstance();
                        if (client != null) {
                            client.sessionTimedOut("user idle");
                        }
                    } else {
                        isRunning = true;
                        // postDelayed takes milliseconds, so the next check runs
                        // inactivityMaxDuration milliseconds later.
                        inactivityHandler.postDelayed(this, AppConstants.inactivityMaxDuration);
                    }
                }
            };
        }
        inactivityHandler.post(inactivityRunnable);
    }

    @Override
    public void exitFisdomSDK() {
        // The finally block makes killSdk run even when stopping the timer throws.
        try {
            inactivityHandler.removeCallbacks(inactivityRunnable);
        } catch (NullPointerException e) {
        } finally {
            killSdk();
        }
    }

    @Override
    public void hideActionBar(boolean hide) {
        // Opposite sense to manageToolBar: true hides the toolbar and false shows it.
        if (!hide) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void manageToolBar(boolean show) {
        if (show) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back counts as an interaction. The web view first tries to go back in its own history,
        // and the SDK exits only when goBack returns false; without a tagged LoginFragment nothing
        // happens, since super.onBackPressed is never called.
        lastInteractionTimeStamp = SystemClock.elapsedRealtime();
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("login_webview");
        if (oldFragment instanceof LoginFragment) {
            if (!((LoginFragment) oldFragment).goBack()) {
                exitFisdomSDK();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any other setup so killSdk can reach this screen; a later instance
        // overwrites it.
        myActvity = this;
        setContentView(R.layout.sdk_layout);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar field must be set first, because setupToolbar uses it.
        setupToolbar("back");
        launchWebView(getIntent().getExtras());
        lastInteractionTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroy() {
        try {
            inactivityHandler.removeCallbacks(inactivityRunnable);
        } catch (NullPointerException e) {
        }
        // Clears the static reference only while it still points here, so destroying an older
        // instance does not unregister a newer one.
        if (myActvity == this) {
            myActvity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch into this running activity refreshes the web view instead of building a new
        // screen, and resets the idle clock.
        launchWebView(intent.getExtras());
        lastInteractionTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPaymentRequired(JSONObject responseData) {
        // The timer stays stopped until restartInactivityTimer or the next onResume posts it
        // again.
        inactivityHandler.removeCallbacks(inactivityRunnable);
        FisdomSdk.getInstance().onPaymentRequired(responseData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts the runnable again, so the idle check runs as soon as the screen
        // returns.
        startInactivityHandler();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onUserInteractedWithView() {
        // Record the time of the latest user interaction
        lastInteractionTimeStamp = SystemClock.elapsedRealtime();
    }


    @Override
    public void removeInactivityHandler() {
        try {
            inactivityHandler.removeCallbacks(inactivityRunnable);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void resetBackButtonControl(final int webViewId, boolean status) {
        FisdomJavascriptInterface.getInstance().setFragmentIndex(webViewId);
        FisdomJavascriptInterface.getInstance().resetBackButtonControl(status);

    }

    @Override
    public void restartInactivityTimer() {
        startInactivityHandler();
    }

    @Override
    public void sendEventtoPlatform(JSONObject jsonObject) {
        FisdomSdk.getInstance().sendEventtoNative(jsonObject);
    }

    @Override
    public void setActionBarTitle(String title) {
        try {
            // getSupportActionBar returns null when there is no action bar; the resulting
            // exception is swallowed and the title stays unchanged.
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {}
    }

    @Override
    public void setUpIcon(int icon) {
        try {
            getSupportActionBar().setHomeAsUpIndicator(icon);
        } catch (Exception e) {
        }
    }

    @Override
    public void takeBackButtonControl(final int webViewId, boolean status, final String successCallback, final String failureCallback) {
        FisdomJavascriptInterface.getInstance().setFragmentIndex(webViewId);
        FisdomJavascriptInterface.getInstance().takeBackButtonControl(status, successCallback, failureCallback);

    }

    @Override
    @Deprecated
    public void thirdPartyReceived(JSONObject json) {
        // A missing "show_toolbar" key leaves the toolbar as it was, while the index and stored
        // arguments are still updated.
        FisdomJavascriptInterface.getInstance().setFragmentIndex(2);

        this.thirdPartyArguments = json;
        try {
            manageToolBar(json.getBoolean("show_toolbar"));
        } catch (JSONException e) {
        }

    }

    /**
     * One dialog button as read by setValues; a field stays null when its key is missing.
     */
    private class ActionConfig {
        String actionText;
        String actionType;
        String redirectUrl;
    }

}
