// Stand-in for Play Integrity's StandardIntegrityException: a failure with its error code.
package com.google.android.play.core.integrity;

public class StandardIntegrityException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public StandardIntegrityException(int errorCode) {
        super("Integrity API error (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
