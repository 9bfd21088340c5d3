/*
 * Chains comparators in the order they were added and returns the first non-zero result, so later
 * comparators only break ties; with none added, every pair compares 0.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeComparator implements OrderComparator {

	private List comparators = new ArrayList();
	
	public CompositeComparator(OrderComparator... args) {
		for (int i = 0; i < args.length;i++) {
			comparators.add(args[i]);
		}
	}
	
	public void add(OrderComparator compare) {
		comparators.add(compare);
	}
	
	public int compareItems(DropboxEntry a, DropboxEntry b) {
		int compared = 0;
		for (Iterator iterator = comparators.iterator(); iterator.hasNext();) {
			OrderComparator comparator = (OrderComparator) iterator.next();
			compared = comparator.compare(a, b);
			if (compared != 0)
				break;
		}
		return compared;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Both arguments are cast to DropboxEntry, so any other type throws ClassCastException.
		return compareItems((DropboxEntry) o1, (DropboxEntry) o2);
	}
}
