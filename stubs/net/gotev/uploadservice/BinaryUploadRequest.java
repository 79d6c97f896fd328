// Stand-in for the upload library (see README): sends one file as the body of a POST through
// UploadService.HTTP_STACK on a background thread, retrying a failed connection, and tells the
// delegate on the main thread and the user in a notification.
package net.gotev.uploadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class BinaryUploadRequest {
    private static final String CHANNEL_ID = "uploads";

    private final Context context;
    private final String url;
    private final Headers.Builder headers = new Headers.Builder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private File file;
    private UploadNotificationConfig notificationConfig = new UploadNotificationConfig();
    private int maxRetries;
    private UploadStatusDelegate delegate;

    public BinaryUploadRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public BinaryUploadRequest setFileToUpload(String path) throws FileNotFoundException {
        file = new File(path);
        if (!file.canRead()) {
            throw new FileNotFoundException("Cannot read " + path);
        }
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public BinaryUploadRequest setNotificationConfig(UploadNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public BinaryUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public BinaryUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /** Returns the new upload's id at once; the file is sent in the background. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        // A plain thread sends the file here, while the library runs each upload inside its own
        // Android service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(uploadId);
            }
        }).start();
        return uploadId;
    }

    private void send(final String uploadId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW));
        }
        final long started = System.currentTimeMillis();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buffer = new byte[8192];
                long sent = 0;
                try (InputStream in = new FileInputStream(file)) {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        sink.write(buffer, 0, read);
                        sent += read;
                        int percent = (int) (sent * 100 / file.length());
                        long rate = sent * 1000 / Math.max(1, System.currentTimeMillis() - started) / 1024;
                        // Only the progress and rate placeholders are filled here, and only in the
                        // in-progress message; the library also fills placeholders in the
                        // completed and error messages.
                        showNotification(uploadId, android.R.drawable.stat_sys_upload, notificationConfig.inProgressMessage
                                .replace("[[PROGRESS]]", percent + "%").replace("[[UPLOAD_RATE]]", rate + " KB/s"));
                        report(uploadId, percent, null, null);
                    }
                }
            }
        };
        Request request = new Request.Builder().url(url).headers(headers.build()).post(body).build();
        Exception failure = null;
        // A failed connection is tried again at once here, without the growing wait the library
        // puts between attempts.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try (Response response = UploadService.HTTP_STACK.client.newCall(request).execute()) {
                ServerResponse answer = new ServerResponse(response.body().string());
                if (response.isSuccessful()) {
                    showNotification(uploadId, notificationConfig.completedIcon, notificationConfig.completedMessage);
                    report(uploadId, 100, answer, null);
                    return;
                }
                failure = new Exception("HTTP " + response.code() + ": " + answer.getBodyAsString());
                break;
            } catch (IOException e) {
                failure = e;
            }
        }
        showNotification(uploadId, android.R.drawable.stat_notify_error, notificationConfig.errorMessage);
        report(uploadId, 0, null, failure);
    }

    /** Calls the delegate on the main thread: progress, completed with the answer, or the error. */
    private void report(String uploadId, int percent, final ServerResponse answer, final Exception error) {
        final UploadInfo info = new UploadInfo(uploadId, percent);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    delegate.onError(context, info, error);
                } else if (answer != null) {
                    delegate.onCompleted(context, info, answer);
                } else {
                    delegate.onProgress(context, info);
                }
            }
        });
    }

    private void showNotification(String uploadId, int icon, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(uploadId.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(notificationConfig.title)
                .setContentText(message)
                .build());
    }
}
