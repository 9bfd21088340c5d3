/*
 * Command named "Rename" carrying the old and new names as public fields.
 */
package ftp.command;

public class RenameCommand extends BaseCommand {
    public static String commandName = "Rename";
    public String oldName;
    public String newName;

    public RenameCommand(String oldName, String newName) {
        super(commandName);
        this.oldName = oldName;
        this.newName = newName;
    }
}
