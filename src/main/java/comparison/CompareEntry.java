package comparison;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One side of a row of the folder compare list: a file or folder, or the place where the other
 * side's item is missing. Both sides of a row share one id; the rows found inside a folder row
 * carry that row's id as their parent id and its depth plus one.
 */
public class CompareEntry {
	private static final AtomicInteger nextId = new AtomicInteger(0);

	private final int id;
	private final int parentId;
	private final int depth;
	private final String name;
	private final String path;
	private final boolean missing;

	private volatile boolean compared;
	private volatile boolean equal;
	private volatile boolean unknown;
	private volatile boolean expanded;

	/** The ".." row at the top of a side, leading to that side's root. */
	public CompareEntry(String name, String path) {
		this(nextId(), -1, 0, name, path, false);
	}

	public CompareEntry(int id, int parentId, int depth, String name, String path, boolean missing) {
		this.id = id;
		this.parentId = parentId;
		this.depth = depth;
		this.name = name;
		this.path = path;
		this.missing = missing;
	}

	public static int nextId() {
		return nextId.getAndIncrement();
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public int getDepth() {
		return depth;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public File getFile() {
		return new File(path);
	}

	/** True when this side has no item of the row's name. */
	public boolean isMissing() {
		return missing;
	}

	/** Rows found by a compare show the arrow of their depth; the ".." row has none. */
	public boolean hasDepthMark() {
		return depth > 0;
	}

	public boolean isCompared() {
		return compared;
	}

	public boolean isEqual() {
		return equal;
	}

	/** The compare could not decide (a read failed, or it was stopped first). */
	public boolean isUnknown() {
		return unknown;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setResult(boolean equal) {
		this.equal = equal;
		this.unknown = false;
		this.compared = true;
	}

	public void setUnknown() {
		this.compared = false;
		this.unknown = true;
	}
}
