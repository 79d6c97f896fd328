/*
 * Lets page script in a Cordova WebView reach native Android features through a JavaScript bridge,
 * and covers the page with a native full-screen splash dialog from construction until it is
 * dismissed. The constructor reads the saved registration token, routes the upload library's HTTP
 * traffic through one OkHttp client, and builds the notification settings reused by every upload.
 * Bridge methods run off the UI thread, so the splash helpers switch to it with runOnUiThread.
 * Upload results go back to the page through sendBGjs. The page calls uploadFile to get an ID and
 * then matches that ID in the events sent to its global uploadEvent function.
 */
package com.norbefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import coop.ceb.alertas.R;

import java.io.File;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class NorbefenJS {
    private static String TAG = "NorbefenJS";
    private Context _context;
    private CordovaInterface _cordovaInterface;
    private CordovaWebView _appView;
    private BroadcastReceiver mReceiver;
    private Intent serviceIntent;
    private Bundle _extras;
    private String token;
    private String streamURL = "";
    private Boolean streamInitialized = false;
    private Boolean streamPlaying = false;
    private OkHttpClient client;
    private Dialog splashDialog;
    private UploadNotificationConfig notificationConfig;

    public NorbefenJS(Context context, CordovaInterface cordovaInterface, CordovaWebView appView, Bundle extras) {
        this._context = context;
        this._cordovaInterface = cordovaInterface;
        this._appView = appView;
        this._extras = extras;

        // Read only once, here, so a token that RegistrationIntentService saves later is not seen
        // until a new bridge is constructed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.token = sp.getString("token", "");
        Log.v(TAG, "Token loaded");

        // The dialog is built later on the UI thread, so splashDialog can still be null just after
        // this call returns.
        this.showSplashScreen(true);


        client = new OkHttpClient();
        // HTTP_STACK is a static field of the upload service, so this stack applies to every
        // upload in the process, not only the ones started from this class.
        UploadService.HTTP_STACK = new OkHttpStack(client);

        // The upload library replaces [[PROGRESS]] and [[UPLOAD_RATE]] with live values while the
        // file is being sent.
        notificationConfig = new UploadNotificationConfig()
                .setCompletedIcon(R.drawable.alerticon)
                .setTitle("Enviar archivo")
                .setInProgressMessage("Enviando archivo. [[PROGRESS]] ([[UPLOAD_RATE]])")
                .setErrorMessage("Hubo un error al subir el archivo. Por favor, intente nuevamente")
                .setCompletedMessage("El archivo se ha enviado con \u00e9xito");
    }

    @JavascriptInterface
    public String getIntent() {
        if (this._extras != null) {
              return this._extras.getString("json");
        }
        return "";
    }

    @JavascriptInterface
    public void callNumber(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
        // place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        this._context.startActivity(intent);
    }

    @JavascriptInterface
    public void sendEmail(String email, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        this._context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @JavascriptInterface
    public String getNumber() {
        TelephonyManager manager =((TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE));
        // getLine1Number can return null or an empty string when the SIM does not store the
        // number, and the page receives that value as it is.
        return manager.getLine1Number();
    }

    @JavascriptInterface
    public void removeSplashScreen() {
        this._cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(splashDialog != null && splashDialog.isShowing()) {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
            }
        });
    }

    public void showSplashScreen(final boolean hideAfterDelay) {
        final Activity activity = this._cordovaInterface.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ImageView image = new ImageView(activity);
                image.setImageResource(R.drawable.icon);
                splashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                splashDialog.setContentView(image);
                splashDialog.show();

                // Hidden after Cordova's usual splash delay, in case the page never removes it.
                if (hideAfterDelay) {
                    // new Handler() binds to the looper of the current thread, which is the UI
                    // thread here because this code runs inside runOnUiThread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            removeSplashScreen();
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Posting to the WebView's own queue runs loadUrl on the UI thread, which it requires, even
     * though the upload callbacks that call this method may run on another thread.
     */
    private void sendBGjs(final String js) {

        _appView.getView().post(new Runnable() {
            @Override
            public void run() {
                _appView.loadUrl("javascript:" + js);

            }
        });

    }

    @JavascriptInterface
    public String uploadFile(String filename, String extradata) {
        String uploadID = "";

        try {

            // The file name and extradata are Base64-encoded with NO_WRAP so that each fits on one
            // header line; for example, "a.jpg" becomes "YS5qcGc=". A null extradata throws here
            // and ends in the catch below. The upload is retried up to 10 times.
            uploadID = new BinaryUploadRequest(_context, _context.getString(R.string.upload_url))
                    .setFileToUpload(filename)
                    .addHeader("file-name", Base64.encodeToString(new File(filename).getName().getBytes("UTF-8"), Base64.NO_WRAP))
                    .addHeader("X-Electric-Data", Base64.encodeToString(extradata.getBytes("UTF-8"), Base64.NO_WRAP))
                    .addHeader("X-UUID", Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .setNotificationConfig(notificationConfig)
                    .setMaxRetries(10)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                            Log.v("NORBEFEN-UPLOADER", "Subiendo archivo... " + uploadInfo.getProgressPercent());
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'uploading', false)");
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {

                            Log.e("NORBEFEN-UPLOADER", "Error al subir");
                            exception.printStackTrace();

                            // The third argument to uploadEvent is true for each outcome that ends
                            // without success: error, an error reported by the server, and cancel.
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'error', true)");
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                            Log.v("NORBEFEN-UPLOADER", "Respuesta: " + serverResponse.getBodyAsString());
                            try {
                                JSONObject json = new JSONObject(serverResponse.getBodyAsString());
                                // An upload that succeeds at the HTTP level still counts as an
                                // error when the body's "error" field is true. A body that is not
                                // JSON, or that lacks a boolean "error", throws and is also
                                // reported as 'error'.
                                if (json.getBoolean("error")) {
                                    sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'error', true)");
                                } else {
                                    sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'complete', false)");
                                }
                            } catch (Exception e) {
                                sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'error', true)");
                            }
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            Log.v("NORBEFEN-UPLOADER", "Archivo cancelado :(");
                            sendBGjs("uploadEvent('" + uploadInfo.getUploadId() + "', 'cancelled', true)");
                        }
                    })
                    .startUpload();
        } catch (Exception e) {
            Log.v("NORBEFEN-UPLOAD", e.getMessage(), e);
        }

        return uploadID;
    }

}
