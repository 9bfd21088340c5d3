/*
 * Command named "Login"; it carries no data beyond that name.
 */
package ftp.command;

public class LoginCommand extends BaseCommand {
    public static String commandName = "Login";

    public LoginCommand() {
        super(commandName);
    }
}
