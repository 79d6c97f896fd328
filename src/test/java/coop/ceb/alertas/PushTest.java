/*
 * Robolectric tests for incoming pushes. receive() broadcasts a GCM RECEIVE intent built by
 * push(), which GcmBroadcastReceiver forwards. It then runs the GcmIntentService that was started
 * and returns notification 0. The last test instead feeds such intents straight to
 * MyGcmListenerService. The checks read the notification's title, text and channel, and payload()
 * recovers the JSON carried by the notification's tap intent.
 */
package coop.ceb.alertas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aPushThroughTheReceiverPostsTheAlert() throws Exception {
        // Extras are given as name/value pairs; with intent set to message, the id must reach the
        // tap payload.
        Notification alert = receive("title", "Corte", "text", "Mañana", "intent", "message", "id", "7");
        assertEquals("Corte", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mañana", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GcmIntentService.CHANNEL_ID, alert.getChannelId());
        assertEquals("7", payload(alert).getString("id"));

        // The same push with intent set to aviso must leave id out of the tap payload.
        assertFalse(payload(receive("title", "Corte", "text", "x", "intent", "aviso", "id", "7")).has("id"));
    }

    @Test
    public void anAttachmentIsFetchedFromTheBaseUrl() throws Exception {
        // try-with-resources closes the server when the test ends, since this class has no @After.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("not a picture"));
            server.start(8099);
            // The attachment url is relative, and the body is not an image, yet the alert must
            // still be posted.
            assertNotNull(receive("title", "Corte", "text", "x", "attachment", "{\"url\": \"fotos/1.jpg\"}"));
            // The path fotos/1.jpg arrives as /fotos/1.jpg, so it was joined to the base URL on
            // port 8099.
            assertEquals("/fotos/1.jpg", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        }
    }

    @Test
    public void onlyKnownMessageTypesMakeAnAlertEvenWithoutTitleOrText() {
        // message_type other gives no notification, even with a title and text.
        assertNull(receive("message_type", "other", "title", "Corte", "text", "x"));
        // deleted_messages and send_error pushes must post an alert although they carry no title
        // or text.
        assertNotNull(receive("message_type", "deleted_messages", "total_deleted", "3"));
        assertNotNull(receive("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE"));
        // A missing title must become an empty string, not null.
        assertEquals("", receive("text", "x").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aMessageToTheListenerPostsTheAlertOnItsChannel() throws Exception {
        // The receiver is bypassed here, and _lid must be copied into the tap payload.
        Robolectric.buildIntentService(MyGcmListenerService.class, push("title", "Corte", "text", "Mañana", "_lid", "42"))
                .create().handleIntent();
        assertNotNull(notifications.getNotificationChannel("alert"));
        Notification alert = shadowOf(notifications).getNotification(0);
        assertEquals("Corte", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mañana", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("42", payload(alert).getString("_lid"));

        // A push with only a message extra posts to id 0 again, replacing the earlier alert, and
        // its text must be empty.
        Robolectric.buildIntentService(MyGcmListenerService.class, push("message", "Corte")).create().handleIntent();
        assertEquals("", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Sends the push as GCM would, runs the service the receiver starts, and gives notification 0. */
    private Notification receive(String... extras) {
        // Cleared first, so getNotification(0) cannot return an alert left by an earlier call in
        // the same test.
        notifications.cancelAll();
        app.sendBroadcast(push(extras));
        // The broadcast is delivered on the main looper, so it must be idled before the receiver
        // has started the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the receiver did not start GcmIntentService; otherwise runs it on this thread.
        Device.runStartedService(GcmIntentService.class);
        return shadowOf(notifications).getNotification(0);
    }

    private static Intent push(String... extras) {
        // from is fixed, and extras are read in pairs, so an odd number of extras throws
        // ArrayIndexOutOfBoundsException.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static JSONObject payload(Notification alert) throws Exception {
        // The payload is the json string extra of the intent saved in the notification's
        // PendingIntent.
        return new JSONObject(shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("json"));
    }
}
