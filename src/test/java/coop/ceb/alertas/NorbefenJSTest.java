/*
 * Robolectric tests of the NorbefenJS bridge that MainActivity registers on its WebView. bridge()
 * launches the activity and fetches the registered object, and each test calls bridge methods and
 * checks the intents, dialog, telephony value, looper timing or HTTP traffic that follow. Upload
 * tests answer from a MockWebServer on port 8099. They wait through awaitUploadEnd, which polls
 * the WebView's last loaded URL while running the main looper, because upload results come back
 * from another thread. The server is shut down after every test.
 */
package coop.ceb.alertas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norbefen.NorbefenJS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorbefenJSTest {
    /**
     * Holds a fresh folder for each test's upload files; JUnit deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Set by bridge(), so assertions can reach the activity whose WebView holds the bridge.
     */
    private MainActivity activity;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void getIntentGivesTheLaunchPayload() {
        Intent tapped = new Intent(Device.withPlayServices(), MainActivity.class).putExtra("json", "{\"id\": \"7\"}");
        // The json extra of the launch intent comes back as it was given, not serialized again:
        // the space after the colon is kept.
        assertEquals("{\"id\": \"7\"}", bridge(tapped).getIntent());
        // A null launch intent must give an empty string, not null.
        assertEquals("", bridge(null).getIntent());
    }

    @Test
    public void callNumberAndSendEmailOpenTheDialerAndAnEmailChooser() {
        NorbefenJS bridge = bridge(null);
        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in; it does not
        // place the call.
        bridge.callNumber("5550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // The email goes out as a chooser that wraps a SENDTO mailto intent, with the subject in
        // EXTRA_SUBJECT.
        bridge.sendEmail("alertas@example.org", "Reporte");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("alertas@example.org", email.getData().getSchemeSpecificPart());
        assertEquals("Reporte", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void getNumberGivesTheLineNumber() {
        NorbefenJS bridge = bridge(null);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
        assertEquals("5550100", bridge.getNumber());
    }

    @Test
    public void removeSplashScreenDismissesTheSplashOnce() {
        NorbefenJS bridge = bridge(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        bridge.removeSplashScreen();
        assertFalse(splash.isShowing());
        // A second call must neither fail nor show the splash again.
        bridge.removeSplashScreen();
        assertFalse(splash.isShowing());
    }

    @Test
    public void theSplashIsGoneAfterTheDelay() {
        bridge(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // The splash must close by itself 3000 ms after launch: it is still showing at 2900 ms and
        // gone after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splash.isShowing());
    }

    @Test
    public void uploadFileSendsTheFileAndReportsCompletion() throws Exception {
        // One answer is queued: a successful body with error false, which the page must hear about
        // as complete.
        server.enqueue(new MockResponse().setBody("{\"error\": false}"));
        server.start(8099);
        // Both the file name and the data text contain ñ. This checks that the headers carry them
        // as UTF-8 in Base64, which decode() reverses.
        File file = folder.newFile("foto ñ.jpg");
        Files.write(file.toPath(), "imagen".getBytes(StandardCharsets.UTF_8));
        // Installs the ANDROID_ID, which must come back in the X-UUID header.
        Device.withPlayServices();

        // uploadFile returns the id at once, and the page later hears about that same id through
        // uploadEvent.
        String id = bridge(null).uploadFile(file.getPath(), "poste 12 ñ");
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/upload", upload.getPath());
        assertEquals("imagen", upload.getBody().readUtf8());
        assertEquals("foto ñ.jpg", decode(upload.getHeader("file-name")));
        assertEquals("poste 12 ñ", decode(upload.getHeader("X-Electric-Data")));
        assertEquals(Device.ANDROID_ID, upload.getHeader("X-UUID"));
        // The last argument of uploadEvent is false on success, and true in every failure round of
        // the next test.
        assertEquals("javascript:uploadEvent('" + id + "', 'complete', false)", awaitUploadEnd(id));
        // The 100 per cent progress line must be logged under the NORBEFEN-UPLOADER tag.
        assertTrue(ShadowLog.getLogsForTag("NORBEFEN-UPLOADER").stream().anyMatch(item -> item.msg.equals("Subiendo archivo... 100")));
    }

    @Test
    public void uploadFailuresReachThePageAsErrors() throws Exception {
        // The three rounds are a 2xx answer with error true, then a 2xx answer that is not JSON,
        // then no server at all.
        server.enqueue(new MockResponse().setBody("{\"error\": true}"));
        server.enqueue(new MockResponse().setBody("<html>no es JSON</html>"));
        server.start(8099);
        File file = folder.newFile("foto.jpg");
        Files.write(file.toPath(), "imagen".getBytes(StandardCharsets.UTF_8));
        Device.withPlayServices();
        NorbefenJS bridge = bridge(null);

        for (int answer = 0; answer < 3; answer++) {
            if (answer == 2) {
                // After the shutdown the connection itself fails, so network failures must also
                // reach the page as errors.
                server.shutdown();
            }
            String id = bridge.uploadFile(file.getPath(), "");
            assertEquals("javascript:uploadEvent('" + id + "', 'error', true)", awaitUploadEnd(id));
        }
        // A path that does not exist gives an empty id at once instead of throwing.
        assertEquals("", bridge.uploadFile(file.getPath() + ".falta", ""));
    }

    /** Launches the app and gives the object it registered as NorbefenJS. */
    private NorbefenJS bridge(Intent launch) {
        // Each call builds a new activity and replaces the activity field, so later assertions see
        // only the latest launch.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return (NorbefenJS) shadowOf(Device.webView(activity)).getJavascriptInterface("NorbefenJS");
    }

    /** Waits until the page has been told that the upload ended, and gives what it was told. */
    private String awaitUploadEnd(String id) throws InterruptedException {
        // The pattern needs the quoted id followed by 'complete' or 'error', so progress calls for
        // the same id do not match. idleUntil gives up after about 10 s without failing, so a
        // timeout shows up as a failed comparison on the returned URL.
        Device.idleUntil(() -> shadowOf(Device.webView(activity)).getLastLoadedUrl().matches(".*'" + id + "', '(complete|error)'.*"));
        return shadowOf(Device.webView(activity)).getLastLoadedUrl();
    }

    private static String decode(String base64) {
        // Headers are read as Base64 without line breaks and then as UTF-8 bytes; foto ñ.jpg
        // matches only if both steps agree with how the app encoded it.
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
