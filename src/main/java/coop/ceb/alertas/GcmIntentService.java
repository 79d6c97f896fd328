/*
 * Turns an incoming Google Cloud Messaging intent into a status-bar notification that reopens
 * MainActivity with the message payload. onHandleIntent runs on the IntentService worker thread
 * and accepts three message types. For each, it flattens the extras into JSON with prepareGCM and
 * posts the result with sendNotification. Every notification uses id 0 and the "alert" channel, so
 * a new message replaces the one still showing. When the payload has an attachment, its image is
 * downloaded on the same worker thread and shown as a big picture.
 */
package coop.ceb.alertas;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    /**
     * MyGcmListenerService uses this same id, so both services post to one channel.
     */
    public static final String CHANNEL_ID = "alert";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static final String TAG = "Norbefen-GCM";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filtering the messages type obtained here.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                try {
                    sendNotification( prepareGCM(extras) );
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                try {
                    sendNotification( prepareGCM(extras) );
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                try {
                    sendNotification( prepareGCM(extras) );
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                Log.i(TAG, "Received: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private JSONObject prepareGCM(Bundle extras) throws JSONException {
        JSONObject json = new JSONObject();

        // org.json drops a key whose value is null, and getString in sendNotification would throw.
        // So a missing "title" or "text", as in send-error and deleted-messages intents, is "".
        json.put("title", extras.getString("title", ""));
        json.put("text", extras.getString("text", ""));
        // Unlike title and text, these keys have no default, so they are missing from the JSON
        // when the message lacks them.
        json.put("type", extras.getString("type"));
        json.put("intent", extras.getString("intent"));

        // Only messages whose "intent" is "message" carry an "id". The "" default keeps equals
        // from being called on null.
        if (extras.getString("intent", "").equals("message")) {
            json.put("id", extras.getString("id"));
        }

        // "attachment" must be a JSON object string with a "url" field, and that field is appended
        // to the base_url resource. For example, a url of "/f/1.jpg" gives base_url followed by
        // "/f/1.jpg". Invalid JSON or a missing "url" throws a JSONException, which ends up in
        // onHandleIntent.
        if (! extras.getString("attachment", "").isEmpty())
        {
            JSONObject attachment = new JSONObject(extras.getString("attachment"));
            json.put("image", getString(R.string.base_url) + attachment.get("url"));
        }

        return json;
    }

    private void sendNotification(JSONObject json) {
        try {

            Log.v("NORBEFEN-GCM", "Haciendo notificacion");
            // post a notification
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String message = json.toString();
            Bundle params = new Bundle();
            params.putString("json", message);

            // The payload travels twice. MainActivity.onNewIntent reads the URI query parameter,
            // and NorbefenJS.getIntent reads the "json" extra.
            Uri intentUri = Uri.parse("norbefen://newMessage/?json=" + Uri.encode(message));

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(params);
            intent.setData(intentUri);

            // getString cannot fail for "text" or "title", because prepareGCM always puts both
            // keys.
            String contentText = json.getString("text");

            // Request code 0 is shared by every message. Because the data URI carries the payload,
            // intents with different payloads stay distinct PendingIntents. FLAG_ONE_SHOT lets
            // each one fire only once.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.alerticon)
                    .setAutoCancel(true)
                    .setContentText(contentText)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle(json.getString("title"))
                    .setColor(Color.argb(255, 81, 168, 177));


            builder.setContentIntent(pIntent);

            // The download blocks the worker thread. If it fails, including for a malformed URL,
            // the failure is logged and the notification goes out with neither the big-picture nor
            // the big-text style.
            if (json.has("image")) {
                try {
                    Log.v(TAG, "Descargando imagen: " + json.getString("image"));
                    Bitmap bitmap = getRemoteImage(new URL(json.getString("image")));

                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setBigContentTitle(json.getString("title"))
                            .setSummaryText(json.getString("text"));

                    builder.setStyle(bigPicture);

                } catch (Exception e) {
                    Log.v(TAG, "Error al descargar la im\u00e1gen");
                    e.printStackTrace();
                }
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                        .setContentTitle(json.getString("title"));
            }

            // Id 0 is the id MainActivity.removeNotifications cancels when a notification is
            // tapped.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            //Set the notification sound
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Will display the notification in the notification bar
            notificationManager.notify(0 , builder.build());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null on any I/O failure. decodeStream also returns null when the bytes are not a
     * decodable image, so callers must handle a null bitmap.
     */
    public Bitmap getRemoteImage(final URL aURL) {
        try {
            final URLConnection conn = aURL.openConnection();
            conn.connect();
            final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            final Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            return bm;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Called before every notification. Creating a channel that already exists with the same id
     * keeps the user's settings for it, so repeated calls change nothing important.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
