package exit.dialog.core;

/**
 * Stand-in for the exit-prompt library: told when the user chooses to leave.
 */
public interface ExitListener {
    void onExit(int result);
}
