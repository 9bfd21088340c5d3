/*
 * Command named "DeleteFileArray" that keeps the given file list by reference, not as a copy.
 */
package ftp.command;

import java.util.ArrayList;

public class DeleteFileArrayCommand extends BaseCommand {
    public static String commandName = "DeleteFileArray";
    public ArrayList files;

    public DeleteFileArrayCommand(ArrayList files) {
        super(commandName);
        this.files = files;
    }
}
