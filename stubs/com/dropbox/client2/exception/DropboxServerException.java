// Stand-in for Dropbox Core API v1: a call the account refused, with an HTTP-like status
// (404 missing path, 400 bad path) at the start of the message.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public DropboxServerException(int status, String message) {
        // The status is kept only in the message, not in a separate field as in the Dropbox class.
        super(status + " " + message);
    }
}
