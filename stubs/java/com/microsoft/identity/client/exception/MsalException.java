/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
