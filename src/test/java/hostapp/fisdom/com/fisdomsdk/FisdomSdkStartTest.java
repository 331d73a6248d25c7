/*
 * Robolectric tests that start FisdomSdkStart through its intent, then act as the page by calling
 * the shared FisdomJavascriptInterface. They run the main looper so the posted calls reach the
 * activity. A listener set before each test records every host callback as a string, so each test
 * checks both the screen and what the host app heard, in order. Virtual time on the main looper
 * drives the inactivity timer without real waiting.
 */
package hostapp.fisdom.com.fisdomsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web flow screen as a host app starts it; calls on FisdomJavascriptInterface stand in for the page. */
@RunWith(RobolectricTestRunner.class)
public class FisdomSdkStartTest {
    /**
     * Host callbacks in arrival order; the list is fresh for each test because JUnit makes a new
     * instance per test.
     */
    private final List<String> host = new ArrayList<>();
    /**
     * The same singleton that LoginFragment registers on the web view, so calls on it act as the
     * page's calls.
     */
    private final FisdomJavascriptInterface page = FisdomJavascriptInterface.getInstance();

    @Before
    public void setUp() {
        FisdomSdk.getInstance().setListener(new FisdomSdk.Listener() {
            public void onSdkClosed() {
                host.add("closed");
            }

            public void onSessionTimedOut(String reason) {
                host.add("timed out: " + reason);
            }

            public void onPaymentRequired(JSONObject responseData) {
                host.add("payment " + responseData);
            }

            public void onEvent(JSONObject event) {
                host.add("event " + event);
            }
        });
    }

    private static ActivityController<FisdomSdkStart> start(JSONObject user) {
        // setup runs create, start and resume, so the fragment and its web view exist on return.
        return Robolectric.buildActivity(FisdomSdkStart.class, FisdomSdkStart.getIntent(RuntimeEnvironment.getApplication(), user)).setup();
    }

    private static WebView webView(FisdomSdkStart activity) {
        // The fragment's view is the WebView itself, found by the tag the activity gives the
        // fragment.
        return (WebView) activity.getSupportFragmentManager().findFragmentByTag("login_webview").getView();
    }

    private static ShadowWebView web(FisdomSdkStart activity) {
        return shadowOf(webView(activity));
    }

    private static void idle() {
        // Runs the runnables the bridge posted; without this, no bridge call reaches the activity.
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, which fires delayed runnables such as the inactivity
        // timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startLoadsTheFlowWithTheUserJson() throws Exception {
        final FisdomSdkStart activity = start(new JSONObject().put("pan", "ABCDE1234F")).get();
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof LoginFragment);
        assertEquals("login_webview", fragment.getTag());
        // The toolbar starts hidden until the page asks for it.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertSame(page, web(activity).getJavascriptInterface("Android"));
        // The user JSON arrives as its compact text in user_data; a null user loads the bare
        // webFlowUrl.
        assertEquals("{\"pan\":\"ABCDE1234F\"}", Uri.parse(web(activity).getLastLoadedUrl()).getQueryParameter("user_data"));

        assertEquals(AppConstants.webFlowUrl, web(start(null).get()).getLastLoadedUrl());
    }

    @Test
    public void newIntentReloadsTheSameFragment() throws Exception {
        final ActivityController<FisdomSdkStart> controller = start(new JSONObject().put("pan", "A"));
        final Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        controller.newIntent(FisdomSdkStart.getIntent(RuntimeEnvironment.getApplication(), new JSONObject().put("pan", "B")));
        idle();
        // A new intent keeps the existing fragment and reloads it with the new user.
        assertSame(fragment, controller.get().getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals("{\"pan\":\"B\"}", Uri.parse(web(controller.get()).getLastLoadedUrl()).getQueryParameter("user_data"));
    }

    @Test
    public void backGoesThroughTheHistoryThenExits() {
        final FisdomSdkStart activity = start(null).get();
        web(activity).pushEntryToHistory("http://localhost/");
        web(activity).pushEntryToHistory("http://localhost/kyc");
        // With two history entries, back steps back once and the screen stays open.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Clicks each ImageButton child of the toolbar, which includes its up button. That
        // finishes the screen, and the host hears closed once.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton)
                activity.toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("closed"), host);
    }

    @Test
    public void pageTakesAndResetsTheBackButton() {
        final FisdomSdkStart activity = start(null).get();
        page.takeBackButtonControl(0, true, "onBack", "onBackFailed");
        idle();
        // While the page holds back, back evaluates the callback and the screen stays open.
        activity.onBackPressed();
        assertEquals("onBack()", web(activity).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        page.resetBackButtonControl(0, false);
        idle();
        // After the reset, back with no history finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDrivesTheToolbar() {
        final FisdomSdkStart activity = start(null).get();
        page.manageToolBar(true);
        page.setActionBarTitle("Invest");
        idle();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals("Invest", activity.toolbar.getTitle());
        page.hideActionBar(true);
        idle();
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // A third-party payload with show_toolbar true shows the toolbar again.
        page.thirdPartyReceived("{\"show_toolbar\":true}");
        idle();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
    }

    @Test
    public void paymentRequiredStopsTheTimerAndReachesTheHost() {
        final FisdomSdkStart activity = start(null).get();
        page.onPaymentRequired("{\"amount\":500}");
        // 301 seconds is past the 300-second limit, yet the screen stays open because the payment
        // call stopped the timer.
        idleFor(301);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("payment {\"amount\":500}"), host);
    }

    @Test
    public void eventsReachTheHostAndBadJsonIsDropped() {
        start(null);
        // The bridge drops the bad JSON before posting, so only the second event is recorded.
        page.sendEventtoPlatform("not json");
        page.sendEventtoPlatform("{\"event_name\":\"kyc_done\"}");
        idle();
        assertEquals(Arrays.asList("event {\"event_name\":\"kyc_done\"}"), host);
    }

    @Test
    public void exitFinishesTheScreenAndClosesTheSession() {
        final FisdomSdkStart activity = start(null).get();
        final WebView webView = webView(activity);
        webView.getWebViewClient().onPageStarted(webView, AppConstants.webFlowUrl, null);
        // A page start shows the progress dialog, and exit must dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.exitFisdomSDK();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());

        // With myActvity cleared, killSdk still tells the host the session closed, which gives the
        // second closed.
        FisdomSdkStart.myActvity = null;
        FisdomSdkStart.killSdk();
        assertEquals(Arrays.asList("closed", "closed"), host);
    }

    @Test
    public void idleUserTimesOutAndATouchRestartsTheCount() {
        final FisdomSdkStart activity = start(null).get();
        idleFor(200);
        final long now = SystemClock.uptimeMillis();
        // A touch at 200 seconds restarts the count. At 400 seconds (200 after the touch) nothing
        // has happened; 101 more makes 301 after the touch, and the screen times out.
        webView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(200);
        assertFalse(activity.isFinishing());
        idleFor(101);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("timed out: user idle", "closed"), host);
    }

    @Test
    public void pageStopsAndRestartsTheTimer() {
        final FisdomSdkStart activity = start(null).get();
        page.removeInactivityHandler();
        idleFor(301);
        assertFalse(activity.isFinishing());
        // The timer has been stopped for more than 300 seconds, so after restarting it a bare idle
        // with no added time is enough to end the screen.
        page.restartInactivityTimer();
        idle();
        assertTrue(activity.isFinishing());
    }
}
