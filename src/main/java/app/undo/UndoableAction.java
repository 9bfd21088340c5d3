/*
 * Contract for the reversible edits that UndoStack executes and undoes.
 */
package app.undo;

public abstract interface UndoableAction {

	public abstract void execute();

	public abstract void undo();
}
