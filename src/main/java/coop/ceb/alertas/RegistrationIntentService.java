/*
 * Gets a Google Cloud Messaging registration token for this app instance and registers it with the
 * backend. onHandleIntent runs on the worker thread and fetches the token from InstanceID. It
 * stores the token under "token" in default shared preferences, where NorbefenJS reads it, then
 * passes it to sendRegistrationToServer and records the outcome under "sentTokenToServer". The
 * server request is only queued from the main thread, so its reply arrives after onHandleIntent
 * has returned.
 */
package coop.ceb.alertas;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String USER_AGENT_STRING = "Mozilla/5.0 (Linux; Android Native; JAVA Build/120; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/49.0.2623.105 Mobile Safari/537.36";

    private static final String[] TOPICS = {"general"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            synchronized (TAG) {
                // Locking on the static TAG string keeps the token fetch and save from running
                // concurrently within the process.
                InstanceID instanceID = InstanceID.getInstance(this);
                String senderID = getString(R.string.senderID);
                String token = instanceID.getToken(senderID,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token received");

                    // Save the token locally
                    sharedPreferences.edit().putString("token", token).apply();

                    // Send the token to the server
                    this.sendRegistrationToServer(token);
                    // Set as soon as the request is queued. The server's later reply, in
                    // onResponse or onError, never changes it.
                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            // If fetching the token or sending it fails, mark it as not sent.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both success and failure. The broadcast carries no result, which exists only
        // in the "sentTokenToServer" preference.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends an HTTP PUT to the gcm_register resource URL with a JSON body holding the device's
     * ANDROID_ID, the token and the platform "gcm". The method returns immediately, and the
     * response is only logged.
     */
    private void sendRegistrationToServer(final String token) {

        //TODO: Validar en caso de token nulo mandar a reintentar...

        AndroidNetworking.initialize(getApplicationContext());

        // Stays "" if the package lookup fails, which leaves "Build/;" in the User-Agent.
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Puts the device id and the app version into the User-Agent. For example, id "abc" and
        // version "1.2" give "...Android SeisAPP; uuid/abc Build/1.2; wv)...".
        final String useragent = "Mozilla/5.0 (Linux; Android SeisAPP; uuid/"+ Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)+" Build/"+versionName+"; wv) AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Version/4.0 Chrome/51.0.2412.53 Mobile Safari/537.36";

        // The request is built and started on the main thread, possibly after onHandleIntent has
        // already returned.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("uuid", uuid);
                    // org.json drops a null value, so a null token is left out of the body rather
                    // than sent.
                    json.put("token", token);
                    json.put("platform", "gcm");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AndroidNetworking.put(getString(R.string.gcm_register))
                        .addJSONObjectBody(json) // posting json
                        .addHeaders("User-Agent", useragent)
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                Log.i(TAG, "GCM Registration: Sent to server");
                            }

                            // A failure is only logged, and the preference keeps the value set in
                            // onHandleIntent.
                            @Override
                            public void onError(ANError anError) {
                                Log.i(TAG, "GCM Registration: Server returned error");
                                Log.i(TAG, "Error body: " +anError.getErrorBody());
                                anError.printStackTrace();

                            }
                        });
            }
        });
    }
}
