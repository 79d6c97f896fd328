// Stand-in for the upload library (see README): holds the HTTP stack that uploads are sent with.
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

public class UploadService {
    public static OkHttpStack HTTP_STACK;
}
