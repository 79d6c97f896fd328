// Stand-in for the upload library (see README).
package net.gotev.uploadservice;

public class UploadInfo {
    private final String uploadId;
    private final int progressPercent;

    UploadInfo(String uploadId, int progressPercent) {
        this.uploadId = uploadId;
        this.progressPercent = progressPercent;
    }

    public String getUploadId() {
        return uploadId;
    }

    /**
     * Stored as given, not computed from bytes.
     */
    public int getProgressPercent() {
        return progressPercent;
    }
}
