/*
 * Command named "ReconnectFtpCmd"; it carries no data beyond that name.
 */
package ftp.command;

public class ReconnectFtpCommand extends BaseCommand {
    public static String commandName = "ReconnectFtpCmd";

    public ReconnectFtpCommand() {
        super(commandName);
    }
}
