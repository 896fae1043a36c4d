/*
 * A checked exception for a social network failure, tagged with an ErrorCode that becomes the
 * start of its message.
 */
package com.zalvetia.android.social;

/**
 * A social network refused a call or a login.
 */
public class SocialException extends Exception {

    public enum ErrorCode {
        UNEXPECTED,
        LOGIN_FAILED
    }

    /**
     * The message starts with the error code, e.g. "UNEXPECTED: HTTP 400: ...".
     */
    public SocialException(final ErrorCode errorCode, final String message) {
        super(errorCode + ": " + message);
    }

}
