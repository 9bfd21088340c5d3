package org.nornevio.exception;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;

import ftp.FtpReply;

/**
 *  User Interruption to Cancel FTP Work
 *
 */
public class UserCancelException extends FTPException {
    /**
     * Signals user cancellation; constructible only by subclasses or this package.
     */
    protected UserCancelException() {
        super((FtpReply) null);
    }
}
