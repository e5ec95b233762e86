// Stand-in for Twitter Kit core (not served): TwitterException, the error handed to
// Callback.failure for an HTTP error status or an I/O failure.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }

    public TwitterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
