/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
