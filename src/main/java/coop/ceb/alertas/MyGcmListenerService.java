package coop.ceb.alertas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a simpler notification than GcmIntentService, with no image and no "type" field.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when a GCM message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // "message" is only logged. The notification is built from title, text, intent and _lid.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);


        try{
            sendNotification( prepareGCM(data) );
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject prepareGCM(Bundle data) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("title", data.getString("title", ""));
        json.put("text", data.getString("text", ""));
        json.put("intent", data.getString("intent"));
        // Other keys absent from the message are dropped. A missing "title" or "text" is "", as
        // getString would throw on it below.
        json.put("_lid", data.getString("_lid"));

        return json;
    }

    private void sendNotification(JSONObject json) {
        try{

            Log.v("NORBEFEN-GCM", "Haciendo notificacion");
            // post a notification
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String message = json.toString();
            Bundle params = new Bundle();
            params.putString("json", message);

            // Uses the same URI scheme and "json" query key as GcmIntentService, so
            // MainActivity.onNewIntent handles both.
            Uri intentUri = Uri.parse("norbefen://newMessage/?json=" + Uri.encode(message));

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(params);
            intent.setData(intentUri);

            String contentText = json.getString("text");

            // Request code 0. The payload-bearing data URI keeps PendingIntents for different
            // payloads apart.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);



            // On API 26+ the channel is registered above. It is the same channel GcmIntentService
            // posts to.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(json.getString("title"))
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentText(contentText)
                    .setColor(Color.argb(255, 112, 78, 212))
                    .setChannelId(GcmIntentService.CHANNEL_ID)
                    .setContentIntent(pIntent);

            // Id 0 is shared with GcmIntentService, so alerts from either service replace each
            // other.
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            //Set the notification sound
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Will display the notification in the notification bar
            notificationManager.notify(0 , builder.build());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(GcmIntentService.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
