/*
 * Exercises RadResponder sign-in end to end against a local RadResponderService started for each
 * test on the port of the app's base URL. Each test resets process state and repoints the
 * preference and manager singletons at the current application. The OAuth flow is driven from the
 * Settings sign-in row: its browser intent is followed as a browser would, and the radeye redirect
 * is delivered to MainActivity. Tokens are judged by whether the service accepts them; other cases
 * cover a redirect without state, refresh through the scheduled alarm, and no network.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.receivers.AccessTokenRefresher;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import radresponder.RadResponderService;

// The JDK's TLS (HttpsURLConnection, as on a phone the platform's) fails to start with Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class RadResponderManagerTest {

    private Context context;
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private RadResponderService service;

    @Before
    public void setUp() throws Exception {
        // Reset first, so singletons built by earlier tests do not leak into this one.
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
        service = startService(context);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Starts the stand-in where the app's base address points, trusted like a certificate installed on the phone. */
    public static RadResponderService startService(Context context) throws Exception {
        // The port comes from radresponder_base_url, so the app's own requests reach this server.
        RadResponderService service = RadResponderService.start(Uri.parse(context.getString(R.string.radresponder_base_url)).getPort());
        service.trustThisJvm();
        // The singletons outlive a test: point them at this test's application
        CustomSharedPreference.getInstance().initContext(context);
        RadResponderManager.getInstance().init(context);
        return service;
    }

    /** Signs in as MainActivity does with the redirect the browser is given. */
    public static void signIn(Context context) throws Exception {
        RadResponderManager manager = RadResponderManager.getInstance();
        // The authorize address is followed as the browser would, yielding the radeye redirect
        // that carries the code.
        String redirect = JSONParserHttpURL.expandUrl(manager.setup().getLocationUri());
        // Stores the redirect's code under authcode before asking the manager to exchange it; the
        // exchange finishes in the background, so waitFor runs the main looper until the manager
        // reports signed in.
        CustomSharedPreference.getInstance().storeStringInPref("authcode", Uri.parse(redirect).getQueryParameter("code"));
        assertTrue(manager.getAccessAndRefreshToken(context));
        AppHost.waitFor(manager::isSignedIn);
    }

    private static String pref(String key) {
        return CustomSharedPreference.getInstance().getStringFromPref(key);
    }

    private MainActivity openSettings(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        ((AHBottomNavigation) activity.findViewById(R.id.navigation_bar)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Only what the sign-in row starts counts, not the start's permission request
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void signInFromSettingsAndTheRedirectToMainActivity() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = openSettings(controller);
        assertFalse(RadResponderManager.getInstance().isSignedIn());

        // The sign-in row must start a browser VIEW intent at the service's oauth/authorize
        // address.
        activity.findViewById(R.id.signinlay).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(context.getString(R.string.radresponder_base_url) + "oauth/authorize?"));

        // The browser opens the address; the service sends it back to the app
        String redirect = JSONParserHttpURL.expandUrl(browser.getDataString());
        assertTrue(redirect, redirect.startsWith("radeye://authorize?code="));
        // newIntent hands the redirect to the running activity as Android does when the radeye
        // address is opened.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

        AppHost.waitFor(RadResponderManager.getInstance()::isSignedIn);
        // The stored tokens must be ones the service issued and still accepts.
        assertTrue(service.acceptsAccessToken(pref(RadResponderManager.ACCESS_TOKEN)));
        assertTrue(service.acceptsRefreshToken(pref(RadResponderManager.REFRESH_TOKEN)));
    }

    @Test
    public void redirectWithoutTheSignInsStateIsNotExchangedForTokens() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = openSettings(controller);
        activity.findViewById(R.id.signinlay).performClick();
        String authorize = shadowOf(activity).getNextStartedActivity().getDataString();

        // A redirect with a code the service gave out, but without the state this sign-in sent
        String redirect = JSONParserHttpURL.expandUrl(authorize.replaceAll("&state=[^&]*", ""));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // A rejected redirect leaves nothing to wait for, so the test sleeps 3 s of real time,
        // then idles, before checking that no sign-in happened.
        Thread.sleep(3000);
        AppHost.idle();

        assertFalse(RadResponderManager.getInstance().isSignedIn());
    }

    @Test
    public void accessTokenRefresherRenewsTheTokens() throws Exception {
        signIn(context);
        String oldAccess = pref(RadResponderManager.ACCESS_TOKEN);
        String oldRefresh = pref(RadResponderManager.REFRESH_TOKEN);

        // 3600 is seconds; the alarm interval is in milliseconds, hence 3600 * 1000.
        RadResponderManager.getInstance().startAccessTokenRefresher(3600);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3600 * 1000L, alarm.interval);
        // getSavedIntent yields the broadcast the alarm's PendingIntent would send, so the
        // receiver can be run directly instead of waiting for the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AccessTokenRefresher.class.getName(), fired.getComponent().getClassName());

        new AccessTokenRefresher().onReceive(context, fired);
        // Refresh runs in the background; once the stored access token changes, the new pair must
        // be accepted and the old pair rejected, so both tokens are replaced.
        AppHost.waitFor(() -> !oldAccess.equals(pref(RadResponderManager.ACCESS_TOKEN)));
        assertTrue(service.acceptsAccessToken(pref(RadResponderManager.ACCESS_TOKEN)));
        assertTrue(service.acceptsRefreshToken(pref(RadResponderManager.REFRESH_TOKEN)));
        assertFalse(service.acceptsAccessToken(oldAccess));
        assertFalse(service.acceptsRefreshToken(oldRefresh));
    }

    @Test
    public void signInWithoutConnectionSaysSo() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = openSettings(controller);
        // A sign-in started while connected; its redirect carries the state the app sent
        activity.findViewById(R.id.signinlay).performClick();
        String state = shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("state");
        // From here on the app sees no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String required = activity.getString(R.string.internet_connection_required);

        // A second tap must now show the toast and start no browser.
        activity.findViewById(R.id.signinlay).performClick();
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reset so the next assertion sees only a toast raised by the redirect.
        ShadowToast.reset();
        // The redirect carries the genuine state, so only the missing connection stops the
        // sign-in; the code abc is never exchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("radeye://authorize?code=abc&state=" + state)));
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        assertFalse(RadResponderManager.getInstance().isSignedIn());
    }
}
