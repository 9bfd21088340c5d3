/*
 * Command named "ChangeParentDir"; it carries no data beyond that name.
 */
package ftp.command;

public class ChangeParentDirCommand extends BaseCommand {
    public static String commandName = "ChangeParentDir";

    public ChangeParentDirCommand() {
        super(commandName);
    }
}
