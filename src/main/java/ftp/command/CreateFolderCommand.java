/*
 * Command named "CreateFolder" that carries the folder name in a public field.
 */
package ftp.command;

public class CreateFolderCommand extends BaseCommand {
    public static String commandName = "CreateFolder";
    public String folderName;

    public CreateFolderCommand(String folderName) {
        super(commandName);
        this.folderName = folderName;
    }
}
