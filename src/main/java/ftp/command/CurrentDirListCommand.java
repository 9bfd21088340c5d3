/*
 * Command named "CurrentDirList"; it carries no data beyond that name.
 */
package ftp.command;

public class CurrentDirListCommand extends BaseCommand {
    public static String commandName = "CurrentDirList";

    public CurrentDirListCommand() {
        super(commandName);
    }
}
