/*
 * Callbacks a hosted fragment uses to reach its activity: toolbar and title control, back-button
 * takeover, inactivity timer control, payment and event forwarding, third-party data and SDK exit.
 * FisdomSdkStart implements it.
 */
package hostapp.fisdom.com.fisdomsdk;

import org.json.JSONObject;

public interface FragmentInteractionInterface {
    void exitFisdomSDK();

    void hideActionBar(boolean hide);

    void manageToolBar(boolean show);

    void onPaymentRequired(JSONObject responseData);

    void onUserInteractedWithView();

    void removeInactivityHandler();

    void resetBackButtonControl(int fragmentIndex, boolean back);

    void restartInactivityTimer();

    void sendEventtoPlatform(JSONObject jObject);

    void setActionBarTitle(String title);

    void setUpIcon(int icon);

    void takeBackButtonControl(int fragmentIndex, boolean back, String successCallback, String failureCallback);

    void thirdPartyReceived(JSONObject json);
}
