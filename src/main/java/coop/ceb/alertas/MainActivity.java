package coop.ceb.alertas;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova host activity. It registers the NorbefenJS bridge and forwards notification taps to page
 * script.
 */
public class MainActivity extends CordovaActivity {

    private static final String TAG = "MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private NorbefenJS norbefenJS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        loadUrl(launchUrl);

        //Verificar Google Play Services y registrar la aplicación al servicio de Google Cloud Messaging.

        if (checkPlayServices()) {

            // Iniciar IntentService para registrar esta aplicación con GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // When launched with cdvStartInBackground, the task is moved behind others right after
        // creation.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        //Inicializando NorbefenJS pera comunicar la comunicación de Android Nativo y el WebView.
        norbefenJS = new NorbefenJS(this, this.cordovaInterface, this.appView, extras);
        // "NorbefenJS" is the global name page script uses. The launch extras are passed in so
        // getIntent returns the payload of the notification that started the activity.
        ((WebView) this.appView.getEngine().getView()).addJavascriptInterface(norbefenJS, "NorbefenJS");


        if (extras != null)
            Log.v("INTENT", extras.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "New intent");

        Uri data = intent.getData();

        if (data != null) {
            // Only the URI query parameter is read here. A missing parameter sends
            // fireNorbefenGCM(null).
            String json = data.getQueryParameter("json");
            try {
                // Re-serialize so only a JSON object literal reaches the WebView
                this.sendBGjs("fireNorbefenGCM("+(json == null ? null : new JSONObject(json).toString())+")");
            } catch (JSONException e) {
                // An unparseable payload is logged and dropped, but notifications are still
                // cleared.
                Log.v(TAG, "Invalid notification payload", e);
            }

            //Removiendo notificaciones al hacer click.
            removeNotifications();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Cancelar las notificaciones enviadas por GCMService
     */
    private void removeNotifications()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 matches the fixed id both GCM services pass to notify.
        notificationManager.cancel(0);
    }

    public void sendJS(String js)
    {
        super.loadUrl("javascript:" + js);
    }

    public void sendBGjs(final String js)
    {
        appView.getView().post(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl("javascript:" + js);

            }
        });
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // An unrecoverable device closes the activity. Returning false also skips GCM
                // registration.
                finish();
            }
            return false;
        }
        return true;
    }

}
