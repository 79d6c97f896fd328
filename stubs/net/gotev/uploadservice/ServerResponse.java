// Stand-in for the upload library (see README): the server's answer to an upload.
package net.gotev.uploadservice;

public class ServerResponse {
    private final String body;

    ServerResponse(String body) {
        this.body = body;
    }

    public String getBodyAsString() {
        return body;
    }
}
