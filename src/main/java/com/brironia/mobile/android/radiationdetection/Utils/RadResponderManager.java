/*
 * Talks to the RadResponder server: it builds the OAuth authorization-code request that is opened
 * in the browser, trades the returned code for access and refresh tokens, and keeps those tokens
 * in shared preferences. A repeating alarm renews the tokens, and the stored access token is sent
 * with each events fetch and collections upload. init must run first so that baseUrl and clientId
 * are set; regenerateTokenTask runs it itself when they are missing. Each network call runs in an
 * AsyncTask on the thread pool. Token results are written to preferences, while event and upload
 * results reach the caller's Handler as messages.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.beans.EventsRadInfo;
import com.brironia.mobile.android.radiationdetection.beans.RadResponderSet;
import com.brironia.mobile.android.radiationdetection.receivers.AccessTokenRefresher;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RadResponderManager {

    private static final String TAG = "RadResponderManager";

    /**
     * Sent both in the authorization request and in the code exchange, because the token endpoint
     * expects the same redirect address as the authorization step.
     */
    public static final String REDIRECT_URI = "radeye://authorize";

    // Preference keys of the tokens
    static final String ACCESS_TOKEN = "radaccesstoken";
    static final String REFRESH_TOKEN = "radrefreshtoken";
    /**
     * The code is only read and cleared here, so it must already be stored before
     * getAccessAndRefreshToken is called.
     */
    private static final String AUTH_CODE = "authcode";
    private static final String AUTH_STATE = "authstate";

    /**
     * Request code of the refresher's PendingIntent; start and stop must build the same code and
     * intent so that cancel finds the alarm that setRepeating set.
     */
    private static final int REFRESHER_REQUEST = 333;

    // Messages sent to the handlers of fetchEvents and uploadCollections
    public static final int EVENTS_LOADED = 201;
    public static final int EVENTS_FAILED = 202;
    public static final int UPLOAD_DONE = 203;
    public static final int UPLOAD_FAILED = 204;

    private static RadResponderManager radResponderManager;

    /**
     * Holds the application context so the singleton keeps no activity alive; it stays null until
     * init, and until then the refresher methods do nothing.
     */
    private Context context;
    /**
     * Endpoint paths are appended directly, as in base plus "oauth/token", so the resource value
     * needs a trailing slash.
     */
    private String baseUrl;
    private String clientId;
    /**
     * Interval last passed to startAccessTokenRefresher, 3600 seconds until then; a successful
     * sign-in restarts the alarm with it.
     */
    private int refresherSeconds = 3600;

    private RadResponderManager() {
    }

    public static RadResponderManager getInstance() {
        if (radResponderManager == null) {
            radResponderManager = new RadResponderManager();
        }
        return radResponderManager;
    }

    /**
     * Must run before setup or any request, since those build their addresses and parameters from
     * baseUrl and clientId.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        baseUrl = context.getString(R.string.radresponder_base_url);
        clientId = context.getString(R.string.radresponder_client_id);
    }

    /**
     * The authorization request of the OAuth authorization-code flow; its address is opened in the browser,
     * which comes back to the app as radeye://authorize?code=...&state=... The state is kept to be matched.
     */
    public AuthorizationRequest setup() {
        // A fresh random UUID on each call, and each call overwrites the stored state, so only the
        // newest request's state remains to compare.
        String state = UUID.randomUUID().toString();
        CustomSharedPreference.getInstance().storeStringInPref(AUTH_STATE, state);
        return new AuthorizationRequest(baseUrl + "oauth/authorize", clientId, REDIRECT_URI, state);
    }

    public static class AuthorizationRequest {
        private final String locationUri;

        AuthorizationRequest(String endpoint, String clientId, String redirectUri, String state) {
            // appendQueryParameter percent-encodes each value, so the colon and slashes of the
            // redirect address are escaped inside the query.
            locationUri = Uri.parse(endpoint).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("state", state)
                    .build().toString();
        }

        public String getLocationUri() {
            return locationUri;
        }
    }

    /**
     * Signed in means both tokens are stored and non-empty; signOut blanks them, and so does a
     * refused refresh.
     */
    public boolean isSignedIn() {
        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        return StringUtils.isNotEmpty(preference.getStringFromPref(ACCESS_TOKEN))
                && StringUtils.isNotEmpty(preference.getStringFromPref(REFRESH_TOKEN));
    }

    /**
     * Blanks the keys instead of removing them; isSignedIn and the refresh check treat an empty
     * string like a missing one.
     */
    public void signOut() {
        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        preference.storeStringInPref(ACCESS_TOKEN, "");
        preference.storeStringInPref(REFRESH_TOKEN, "");
        preference.storeStringInPref(AUTH_CODE, "");
    }

    /**
     * Trades the stored authorization code for an access and a refresh token.
     *
     * @return false when there is no connection (or no code), true when the request has been sent
     */
    public boolean getAccessAndRefreshToken(Context context) {
        // The connection is checked before the code is touched, so an offline attempt leaves the
        // code stored for a later try.
        if (!ConnectionDetector.getInstance().isConnectingToInternet(context)) {
            return false;
        }
        String authCode = CustomSharedPreference.getInstance().getStringFromPref(AUTH_CODE);
        if (StringUtils.isEmpty(authCode)) {
            Log.e(TAG, "no authorization code stored");
            return false;
        }
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", authCode));
        params.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
        params.add(new BasicNameValuePair("client_id", clientId));
        // A code is good for one exchange only
        CustomSharedPreference.getInstance().storeStringInPref(AUTH_CODE, "");
        // The code was cleared before the task runs, so if this exchange fails the user has to
        // authorize again to get a new code.
        new TokenTask(params, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Called by AccessTokenRefresher: gets a new token pair with the stored refresh token.
     */
    public void regenerateTokenTask(Context context) {
        // May run from the alarm's broadcast when no screen has set up the preferences or this
        // singleton, so both are initialised here first.
        CustomSharedPreference.getInstance().initContext(context.getApplicationContext());
        if (baseUrl == null) {
            init(context);
        }
        String refreshToken = CustomSharedPreference.getInstance().getStringFromPref(REFRESH_TOKEN);
        // An empty refresh token means signed out; the alarm can still fire, and in that case it
        // simply returns.
        if (StringUtils.isEmpty(refreshToken)) {
            Log.e(TAG, "not signed in, no token to refresh");
            return;
        }
        if (!ConnectionDetector.getInstance().isConnectingToInternet(context)) {
            Log.e(TAG, "no connection, token not refreshed");
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        params.add(new BasicNameValuePair("client_id", clientId));
        // Passing refresh as true lets onPostExecute sign out when the server refuses the refresh
        // token.
        new TokenTask(params, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ELAPSED_REALTIME does not wake the device, and the first renewal comes one interval from
     * now; setting the same PendingIntent again replaces the earlier alarm.
     */
    public void startAccessTokenRefresher(int seconds) {
        if (context == null) {
            return;
        }
        refresherSeconds = seconds;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 1000L makes the product a long: 3600 seconds gives 3,600,000 ms, and large second
        // counts cannot overflow an int.
        long interval = seconds * 1000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, refresherIntent());
    }

    public void stopAccessTokenRefresher() {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(refresherIntent());
    }

    private PendingIntent refresherIntent() {
        Intent intent = new Intent(context, AccessTokenRefresher.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and updates it rather
        // than creating another.
        return PendingIntent.getBroadcast(context, REFRESHER_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Loads the RadResponder events; the handler gets EVENTS_LOADED with a List of EventsRadInfo, or EVENTS_FAILED.
     */
    public void fetchEvents(Handler handler) {
        // onPostExecute runs on the main thread, so the Handler receives its message there.
        new EventsTask(handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the collections; the handler gets UPLOAD_DONE with the collections (record ids set), or UPLOAD_FAILED.
     */
    public void uploadCollections(ArrayList<RadResponderSet> collections, Handler handler) {
        new UploadTask(collections, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * optString returns an empty string for a missing key, so a response lacking either token
     * returns false and leaves both stored tokens unchanged; a body that is not JSON also returns
     * false.
     */
    private boolean storeTokens(String response) {
        try {
            JSONObject tokens = new JSONObject(response);
            String accessToken = tokens.optString("access_token");
            String refreshToken = tokens.optString("refresh_token");
            if (StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(refreshToken)) {
                return false;
            }
            CustomSharedPreference.getInstance().storeStringInPref(ACCESS_TOKEN, accessToken);
            CustomSharedPreference.getInstance().storeStringInPref(REFRESH_TOKEN, refreshToken);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "token response: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the token POST off the main thread and hands the parser itself to onPostExecute, where
     * the body is read and the tokens are stored.
     */
    private class TokenTask extends AsyncTask<Void, Void, JSONParserHttpURL> {
        private final List<BasicNameValuePair> params;
        private final boolean refresh;

        TokenTask(List<BasicNameValuePair> params, boolean refresh) {
            this.params = params;
            this.refresh = refresh;
        }

        @Override
        protected JSONParserHttpURL doInBackground(Void... voids) {
            JSONParserHttpURL parser = new JSONParserHttpURL();
            // The same endpoint serves both the code exchange and the refresh; only the grant
            // parameters differ.
            parser.makeNetworkRequest(baseUrl + "oauth/token", "POST", params);
            return parser;
        }

        @Override
        protected void onPostExecute(JSONParserHttpURL parser) {
            String response = parser.parseResponseAndReturnString();
            // Success needs HTTP 200, a body and both tokens; anything else falls through to the
            // branches below.
            if (parser.getResponseCode() == 200 && response != null && storeTokens(response)) {
                Log.e(TAG, refresh ? "token refreshed" : "signed in");
                if (!refresh) {
                    // A sign-out stops the refresher; signing in again restarts it
                    startAccessTokenRefresher(refresherSeconds);
                }
            } else if (refresh && (parser.getResponseCode() == 400 || parser.getResponseCode() == 401)) {
                Log.e(TAG, "refresh token refused, signing out");
                signOut();
            } else {
                Log.e(TAG, "token request failed: " + parser.getResponseCode());
            }
        }
    }

    /**
     * Fetches and parses the events in the background; returning null instead of a list marks any
     * failure.
     */
    private class EventsTask extends AsyncTask<Void, Void, List<EventsRadInfo>> {
        private final Handler handler;

        EventsTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected List<EventsRadInfo> doInBackground(Void... voids) {
            JSONParserHttpURL parser = new JSONParserHttpURL();
            // The GET has an empty body, and the access token goes as the last argument.
            parser.makeNetworkRequest(baseUrl + "api/events", "GET", "",
                    CustomSharedPreference.getInstance().getStringFromPref(ACCESS_TOKEN));
            String response = parser.parseResponseAndReturnString();
            if (parser.getResponseCode() != 200 || response == null) {
                return null;
            }
            try {
                // The response must be an object with an "events" array, or the exception ends in
                // EVENTS_FAILED; missing fields inside an event become empty strings or false.
                JSONArray events = new JSONObject(response).getJSONArray("events");
                List<EventsRadInfo> list = new ArrayList<>();
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    EventsRadInfo eventsRadInfo = new EventsRadInfo();
                    eventsRadInfo.setId(event.optString("id"));
                    eventsRadInfo.setName(event.optString("name"));
                    eventsRadInfo.setSponsorName(event.optString("sponsorName"));
                    eventsRadInfo.setStartDate(event.optString("startDate"));
                    eventsRadInfo.setEndDate(event.optString("endDate"));
                    eventsRadInfo.setActive(event.optBoolean("active"));
                    list.add(eventsRadInfo);
                }
                return list;
            } catch (Exception e) {
                Log.e(TAG, "events response: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<EventsRadInfo> events) {
            // An empty events array still gives EVENTS_LOADED with an empty list; only null means
            // failure.
            if (events != null) {
                handler.sendMessage(handler.obtainMessage(EVENTS_LOADED, events));
            } else {
                handler.sendEmptyMessage(EVENTS_FAILED);
            }
        }
    }

    /**
     * Uploads every collection in one POST and, on success, writes the server's record ids back
     * into the caller's own RadResponderSet objects.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<RadResponderSet> collections;
        private final Handler handler;

        UploadTask(ArrayList<RadResponderSet> collections, Handler handler) {
            this.collections = collections;
            this.handler = handler;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONParserHttpURL parser = new JSONParserHttpURL();
            List<BasicNameValuePair> params = new ArrayList<>();
            // The collections go as a single form field holding their Gson JSON array.
            params.add(new BasicNameValuePair("collections", new Gson().toJson(collections)));
            parser.makeNetworkRequest(baseUrl + "api/collections", "POST", parser.createQueryStringForParameters(params),
                    CustomSharedPreference.getInstance().getStringFromPref(ACCESS_TOKEN));
            String response = parser.parseResponseAndReturnString();
            if (parser.getResponseCode() != 200 || response == null) {
                return false;
            }
            try {
                JSONArray records = new JSONObject(response).getJSONArray("records");
                // Record ids are matched to collections by position, so the counts must agree; for
                // example, 3 collections and 2 records returns false.
                if (records.length() != collections.size()) {
                    return false;
                }
                for (int index = 0; index < records.length(); index++) {
                    // getString throws on a missing recordId; the exception is caught below and
                    // reported as UPLOAD_FAILED even if earlier records were already assigned.
                    collections.get(index).setRecordId(records.getJSONObject(index).getString("recordId"));
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "upload response: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            if (uploaded) {
                // The handler receives the same list it passed in, now with record ids set.
                handler.sendMessage(handler.obtainMessage(UPLOAD_DONE, collections));
            } else {
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        }
    }
}
