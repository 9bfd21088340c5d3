package org.nornevio.com.enterprisedt.net.ftp;

import ftp.FtpReply;

/**
 * Thrown to indicate an error condition on the FTP server.
 */
public class FTPException extends Exception {
    private int errorCode = -1;

    public FTPException(String message) {
        super(message);
    }

    /**
     * Prepends the error code only when it is positive, for example "...FTPException: 550 No such
     * file".
     */
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder(this.getClass().getName());
        stringBuffer.append(": ");

        // Prepend the message with the error code if we have one
        if (this.errorCode > 0) {
            stringBuffer.append(this.errorCode);
            stringBuffer.append(" ");
        }

        stringBuffer.append(this.getMessage());
        return stringBuffer.toString();
    }

    /**
     * A non-numeric reply code leaves errorCode at -1, so toString omits it.
     */
    public FTPException(FtpReply response) {
        super(response.getReplyText());
        try {
            this.errorCode = Integer.parseInt(response.getReplyCode());
        } catch (NumberFormatException e) {
            this.errorCode = -1;
        }
    }
}
