/*
 * Dialog result callback that scrolls the text list to a 1-based line number passed as the first
 * element of an Integer array. run casts its argument and delegates to scrollToLine.
 */
package org.test.flashtest.viewer.text.LongText;

import org.test.flashtest.util.LogUtil;
import dialog.ResultCallback2;

class ScrollToLineCallback extends ResultCallback2 {
	final ActText text;

	ScrollToLineCallback(ActText text) {
		super();
		this.text = text;
	}

	public void scrollToLine(Integer[] res) {
		if (res == null || res.length < 1) return;
		try {
			// A null first element fails to unbox; the exception is caught and logged below.
			int lineno = res[0];
			int pos = lineno - 1;
			if (pos < 0) return;
			TextListAdapter linesAdapter = this.text.listAdapter;
			if (linesAdapter == null) return;
			if (pos < linesAdapter.getCount()) {
				this.text.listView.setItemChecked(pos, true);
				// The row is checked and placed 50 pixels below the top, and the 1-based number is
				// recorded as the current line.
				this.text.listView.setSelectionFromTop(pos, 50);
				this.text.currentLine = lineno;
				this.text.updateLineInfo();
			}
		} catch (Exception e) {
			LogUtil.logError(e);
		}
	}

	@Override
	public void run(Object obj) {
		scrollToLine((Integer[]) obj);
	}
}
