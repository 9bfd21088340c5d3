package ftp;

/**
 * One reply of an FTP server: its three-digit code and its text.
 */
public class FtpReply {
    private final String replyCode;
    private final String replyText;

    public FtpReply(String replyCode, String replyText) {
        this.replyCode = replyCode;
        this.replyText = replyText;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public String getReplyText() {
        return replyText;
    }
}
