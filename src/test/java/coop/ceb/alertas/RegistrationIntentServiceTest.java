/*
 * Robolectric tests of device registration. register() starts a MockWebServer on port 8099 and
 * launches MainActivity, which queues RegistrationIntentService. It then runs that service and
 * waits for the PUT request and for the closing log line. The results are read back from the
 * default SharedPreferences, the recorded request, a local broadcast and the RegIntentService log
 * tag.
 */
package coop.ceb.alertas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void registrationStoresTheTokenAndSendsItToTheServer() throws Exception {
        Application app = Device.withPlayServices();
        final List<Intent> completed = new ArrayList<>();
        // Collects every registrationComplete local broadcast, so the test can require exactly
        // one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        server.enqueue(new MockResponse().setBody("{\"registered\": true}"));
        RecordedRequest put = register();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String token = preferences.getString("token", "");
        // The stored token must end with the senderID string resource, and it must be the same
        // token that is sent in the body.
        assertTrue(token.endsWith(app.getString(R.string.senderID)));
        assertEquals("PUT", put.getMethod());
        assertEquals("/register", put.getPath());
        // The body must be JSON holding uuid from ANDROID_ID, the stored token and platform gcm.
        JSONObject body = new JSONObject(put.getBody().readUtf8());
        assertEquals(Device.ANDROID_ID, body.getString("uuid"));
        assertEquals(token, body.getString("token"));
        assertEquals("gcm", body.getString("platform"));
        // The User-Agent must carry the device id and build 1.0.0 in the WebView form that ends
        // with wv).
        assertTrue(put.getHeader("User-Agent").contains("uuid/" + Device.ANDROID_ID + " Build/1.0.0; wv)"));
        // The sentTokenToServer flag must be true after the successful answer.
        assertTrue(preferences.getBoolean("sentTokenToServer", false));
        assertEquals(1, completed.size());
        assertTrue(logged("GCM Registration: Sent to server"));
    }

    @Test
    public void anErrorAnswerIsLogged() throws Exception {
        Device.withPlayServices();
        // A 500 with a plain-text body: that body must be logged after the words Error body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("sin servicio"));
        register();
        assertTrue(logged("Error body: sin servicio"));
    }

    /** Launches the app, runs the registration it starts and waits for the server's answer. */
    private RecordedRequest register() throws Exception {
        // Started before the service runs, so its request finds the port listening.
        server.start(8099);
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.runStartedService(RegistrationIntentService.class);
        // Idled so that the queued request goes out and work posted back to the main thread runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s and gives null if no request came.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // Waits about 10 s at most for a line starting GCM Registration: S, which covers Sent to
        // server; idleUntil does not fail when it gives up.
        Device.idleUntil(() -> logged("GCM Registration: S"));
        return request;
    }

    private static boolean logged(String start) {
        // Only the RegIntentService tag is searched, matching messages by prefix.
        return ShadowLog.getLogsForTag("RegIntentService").stream().anyMatch(item -> item.msg.startsWith(start));
    }
}
