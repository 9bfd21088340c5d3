/*
 * Command named "ChangeDir" that carries the target path in a public field.
 */
package ftp.command;

public class ChangeDirCommand extends BaseCommand {
    public static String commandName = "ChangeDir";
    public String path;

    public ChangeDirCommand(String path) {
        super(commandName);
        this.path = path;
    }
}
