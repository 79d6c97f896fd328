// Stand-in for the upload library (see README): what the upload notification says.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
    int completedIcon = android.R.drawable.stat_sys_upload_done;
    String title = "";
    String inProgressMessage = "";
    String errorMessage = "";
    String completedMessage = "";

    public UploadNotificationConfig setCompletedIcon(int completedIcon) {
        this.completedIcon = completedIcon;
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    /** [[PROGRESS]] and [[UPLOAD_RATE]] are filled in while the file is sent. */
    public UploadNotificationConfig setInProgressMessage(String inProgressMessage) {
        this.inProgressMessage = inProgressMessage;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String completedMessage) {
        this.completedMessage = completedMessage;
        return this;
    }
}
