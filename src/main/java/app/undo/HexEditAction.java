/*
 * Records one hex-editor change: the offset, the old and new bytes, and their lengths. Undo hands
 * the old bytes back to the editor activity while that activity still exists.
 */
package app.undo;

import java.lang.ref.WeakReference;

import org.test.flashtest.editor.hex.HexEditorActivity;

public class HexEditAction implements UndoableAction {

	WeakReference activityRef;
	long offset;
	byte[] oldData;
	int length;
	byte[] newData;
	int size;

	public HexEditAction(HexEditorActivity activity, long offset, byte[] oldData, int length, byte[] newData, int size) {
		this.activityRef = new WeakReference(activity);
		this.offset = offset;
		this.oldData = oldData;
		this.length = length;
		this.newData = newData;
		this.size = size;
	}

	@Override
	public void execute() {
		activityRef.get();
	}

	@Override
	public void undo() {
		// If the activity has already been collected, undo is skipped without notice.
		if (activityRef.get() != null) {
			((HexEditorActivity) this.activityRef.get()).undoEdit(offset, oldData, length);
		}
	}
}
