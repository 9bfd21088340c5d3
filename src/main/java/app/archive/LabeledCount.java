/*
 * Immutable pair of a display label and a count. toString returns only the label, so widgets that
 * render items through toString show the label alone. A null Integer argument throws when it is
 * unboxed into count.
 */
package app.archive;

//----------------------------------------------------------------------------------------------------------------------------------
public class LabeledCount {
	public final String label;
	public final int count;
	
	public LabeledCount(String label, Integer count) {
		this.label = label;
		this.count = count;
	}

	public String toString() {
		return label;
	}
}
//----------------------------------------------------------------------------------------------------------------------------------
