/*
 * Robolectric tests of how MainActivity launches and how it handles a notification tap. Each test
 * builds the activity through setup() and reads the outcome from shadows of its WebView, its
 * dialogs, the notification manager and the started services. Device installs Play services and
 * finds the WebView. The test that skips Device.withPlayServices runs on a device without that
 * package.
 */
package coop.ceb.alertas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageRegistersTheBridgeAndShowsTheSplash() {
        Device.withPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = Device.webView(activity);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("NorbefenJS") instanceof NorbefenJS);
        // Play services are installed here, so the latest dialog is expected to be the splash and
        // not the Play services error dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // A launch with the cdvStartInBackground extra set to true must move the task to the back,
        // while the plain launch above must not.
        Intent background = new Intent(activity, MainActivity.class).putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, background).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNoRegistrationStarts() {
        // Device.withPlayServices is not called, so the check finds the package missing: the alert
        // dialog must show and no registration service may be queued.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aNotificationTapSendsItsPayloadToThePageAndClearsTheAlert() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = Device.webView(controller.get());
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification 0 is posted before each tap so the test can see the tap clear it.
        notifications.notify(0, new Notification());
        // Malformed JSON in the json parameter leaves the page on its launch URL, yet the alert is
        // still cleared.
        controller.newIntent(tap("?json=" + Uri.encode("{not json")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(0));

        notifications.notify(0, new Notification());
        // The space after the colon is gone in the expected call, so the payload is parsed and
        // serialized again before fireNorbefenGCM receives it.
        controller.newIntent(tap("?json=" + Uri.encode("{\"title\": \"Corte\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:fireNorbefenGCM({\"title\":\"Corte\"})", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(0));

        // With no json parameter, fireNorbefenGCM is still called, with null.
        controller.newIntent(tap(""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:fireNorbefenGCM(null)", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The query is appended raw, so callers start it with ?json= and encode the JSON with
     * Uri.encode.
     */
    private static Intent tap(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("norbefen://newMessage/" + query));
    }
}
