/*
 * Keeps a linear undo/redo history of actions.
 */
package app.undo;

import java.util.ArrayList;
import java.util.List;

public class UndoStack {

	/**
	 * Index of the last executed action; -1 means none has run.
	 */
	private int position = -1;
	private List actions = new ArrayList();

	public synchronized void clear() {
		this.actions.clear();
		this.position = -1;
	}

	public synchronized void push(UndoableAction action) {
		// Pushing drops every action above position. For example, with [A, B, C] at position 0,
		// pushing D gives [A, D] at position 1.
		for (int i = this.actions.size() - 1; i > this.position; i--) {
			this.actions.remove(i);
		}
		this.actions.add(action);
		// The new action sits at position + 1, so redo executes it right away.
		redo();
	}

	public synchronized void redo() {
		int nextPosition = this.position + 1;
		if (this.actions.size() > nextPosition) {
			UndoableAction action = (UndoableAction) this.actions.get(nextPosition);
			action.execute();
			this.position = nextPosition;
		}
	}

	public synchronized void undo() {
		if (this.position >= 0 && this.actions.size() > this.position) {
			UndoableAction action = (UndoableAction) this.actions.get(this.position);
			action.undo();
			this.position--;
		}
	}
}
