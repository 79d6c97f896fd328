/*
 * A runnable launch that checks nothing. It starts MainActivity on a device with Play services,
 * prints the loaded URL and whether the bridge is registered, then runs the registration service
 * and prints the stored token. Last, it waits up to about 10 s for a GCM Registration log line and
 * prints every line under RegIntentService.
 */
package coop.ceb.alertas;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on a Robolectric device: run by the README's start command, with the alert server
 * stand-in listening at the port that res/values/strings.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Device.withPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = Device.webView(activity);
        System.out.println("Launch URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge registered as NorbefenJS: " + (shadowOf(webView).getJavascriptInterface("NorbefenJS") != null));

        Device.runStartedService(RegistrationIntentService.class);
        // Read right after the service ran, before the server's answer is awaited; null means no
        // token was stored.
        System.out.println("Token stored under \"token\": " + PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
        // Gives up without failing after about 10 s, and the loop below then prints whatever was
        // logged by then.
        Device.idleUntil(() -> ShadowLog.getLogsForTag("RegIntentService").stream().anyMatch(item -> item.msg.startsWith("GCM Registration:")));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RegIntentService")) {
            System.out.println("Registration: " + item.msg);
        }
    }
}
