package filter;

/**
 * Which rows a folder compare shows. hidden lets names starting with '.' in. onlyEqual, unique and
 * compared pick the kinds of row to show: equal pairs, items on one side only, and pairs on both
 * sides that differ; with none of the three set every row shows.
 */
public class ViewFilter {
	private boolean onlyEqual;
	private boolean unique;
	private boolean compared;
	private boolean hidden;

	public void setOnlyEqual(boolean onlyEqual) {
		this.onlyEqual = onlyEqual;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void setCompared(boolean compared) {
		this.compared = compared;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean acceptName(String name) {
		return hidden || name.length() == 0 || name.charAt(0) != '.';
	}

	/**
	 * @param oneSided the item stands on one side only
	 * @param equal    both sides hold the same content
	 */
	public boolean acceptRow(boolean oneSided, boolean equal) {
		if (!onlyEqual && !unique && !compared)
			return true;
		if (oneSided)
			return unique;
		return equal ? onlyEqual : compared;
	}
}
