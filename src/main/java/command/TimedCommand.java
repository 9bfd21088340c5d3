package command;

/**
 * A command whose end ShellProcess finds by the marker line ShellWriter echoes after it, with
 * the shell's exit status.
 */
public class TimedCommand extends Command {
    public TimedCommand(int id, String[] commands) {
        super(id, commands);
    }
}
