/*
 * Builds a chain of comparators from the sort options and uses it to sort DropboxEntry arrays in
 * place.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

import java.util.Arrays;

public class FileSorter {

	private OrderComparator comparator;
	
	private FileSorter(OrderComparator comparator) {
		this.comparator = comparator;
	}

    /**
     * factory method for creating FileSorter instance
     */
    public static FileSorter createDefault(int sortField, boolean sortFolderFirst, boolean foldersDesc, boolean sortDesc) {
        return create(sortField, sortFolderFirst, foldersDesc, sortDesc, false);
    }
	
	/**
	 * factory method for creating FileSorter instance
	 * 
	 * @param sortNatural  true for natural order ( 2, 5, 10 ), false for plain name order ( 10, 2, 5 )
	 */
	@SuppressWarnings("unchecked")
	public static FileSorter create(int sortField, boolean sortFolderFirst, boolean foldersDesc, boolean sortDesc, boolean sortNatural) {
		// reversed true makes each reversible comparator swap its arguments. So sortDesc false
		// swaps them and sortDesc true keeps their natural order; StringFieldComparator and the
		// folder comparators ignore it.
		boolean reversed = !sortDesc;
		
		CompositeComparator comparator = new CompositeComparator();
		// Unknown sortField values leave the chain empty, so every pair compares 0 and the stable
		// Arrays.sort keeps the input order.
		switch (sortField) {
			case 32: // sort by name
				// With sortFolderFirst, foldersDesc picks FlagDescComparator (folders before
				// files) or FlagAscComparator (files before folders) as the first key.
				if (sortFolderFirst) {
					if (foldersDesc) {
						comparator.add(new FlagDescComparator());
						if (sortNatural)
							comparator.add(new NaturalOrderComparator(reversed));
						else
							comparator.add(new NameComparator(reversed));
					} else {
						comparator.add(new FlagAscComparator());
						if (sortNatural)
							comparator.add(new NaturalOrderComparator(reversed));
						else
							comparator.add(new NameComparator(reversed));
					}
				} else {
					if (sortNatural)
						comparator.add(new NaturalOrderComparator(reversed));
					else
						comparator.add(new NameComparator(reversed));
				}
				break;
			// Orders by modifiedTime, the field LongFieldComparator compares.
			case 33:
				if (sortFolderFirst) {
					if (foldersDesc) {
						comparator.add(new FlagDescComparator());
						comparator.add(new LongFieldComparator(reversed));
					} else {
						comparator.add(new FlagAscComparator());
						comparator.add(new LongFieldComparator(reversed));
					}
				} else {
					comparator.add(new LongFieldComparator(reversed));
				}
				break;
			// Orders by size, the field IdComparator compares, with name breaking ties.
			case 34:
				if (sortFolderFirst) {
					if (foldersDesc) {
						comparator.add(new FlagDescComparator());
						comparator.add(new IdComparator(reversed));
						comparator.add(new NameComparator(reversed));
					} else {
						comparator.add(new FlagAscComparator());
						comparator.add(new IdComparator(reversed));
						comparator.add(new NameComparator(reversed));
					}
				}
				comparator.add(new IdComparator(reversed));
				comparator.add(new NameComparator(reversed));
				break;
			// Extension order is never reversed; only the name tie-breaker follows reversed.
			case 35: // sort by extension
				if (sortFolderFirst) {
					if (foldersDesc) {
						comparator.add(new FlagDescComparator());
						comparator.add(new StringFieldComparator());
						comparator.add(new NameComparator(reversed));
					} else {
						comparator.add(new FlagAscComparator());
						comparator.add(new StringFieldComparator());
						comparator.add(new NameComparator(reversed));
					}
				} else {
					comparator.add(new StringFieldComparator());
					comparator.add(new NameComparator(reversed));
				}
				break;
			default:
				break;
		}
		return new FileSorter(comparator);
	}

	/**
	 * Sorts the array in place; Arrays.sort on objects is stable, so entries that compare 0 keep
	 * their relative order, and a null array throws NullPointerException.
	 */
	public void sort(DropboxEntry arr[]) {
		if (comparator != null) {
			Arrays.sort(arr, 0, arr.length, comparator);
		}
	}
}
