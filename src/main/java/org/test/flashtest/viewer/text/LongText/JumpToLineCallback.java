/*
 * Takes a 1-based line number from a dialog result and, when it falls within the list, checks that
 * row, scrolls it near the top and refreshes the activity's view.
 */
package org.test.flashtest.viewer.text.LongText;

import dialog.ResultCallback2;

import org.test.flashtest.util.LogUtil;

class JumpToLineCallback extends ResultCallback2 {
	final ActText activity;
	
	JumpToLineCallback(ActText activity) {
		this.activity = activity;
	}
	
	@Override
	public void run(Object obj) {
		Integer[] results = (Integer[])obj;
		jumpToLine(results);
	}

	public void jumpToLine(Integer[] results) {
		if (results == null || results.length < 1)
			return;
		try {
			int lineNum = results[0];
			lineNum -= 1;
			if (lineNum < 0)
				return;
			if (activity.adapter != null && lineNum < activity.adapter.getCount()) {
				activity.listView.setItemChecked(lineNum, true);
				activity.listView.setSelectionFromTop(lineNum, 50);
				activity.jumpLine = lineNum + 1;
				activity.updateView();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
