// Stand-in for the ironSource mediation SDK's error: its message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    /**
     * Unlike the SDK's class, this one has no getErrorCode.
     */
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
