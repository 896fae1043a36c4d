package com.zalvetia.android.social;

/**
 * A social network refused a call or a login.
 */
public class SocialException extends Exception {

    public enum ErrorCode {
        UNEXPECTED,
        LOGIN_FAILED
    }

    private final ErrorCode errorCode;

    public SocialException(final ErrorCode errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

}
