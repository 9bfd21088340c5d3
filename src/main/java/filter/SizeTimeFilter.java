package filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Which files a folder compare takes in, while useFilter is on: a size range in bytes, a range of
 * modification times in ms, and a list of name types (extensions such as "jpg", or "*.jpg"). A
 * bound of -1 and an empty type list leave that side open. Folders always pass.
 */
public class SizeTimeFilter {
	private long sizeFrom = -1;
	private long sizeTo = -1;
	private long timeFrom = -1;
	private long timeTo = -1;
	private ArrayList<String> userTypes;
	private boolean useFilter;

	public void setSizeRange(long from, long to) {
		sizeFrom = from;
		sizeTo = to;
	}

	public void setTimeRange(long from, long to) {
		timeFrom = from;
		timeTo = to;
	}

	public void setUserTypes(ArrayList<String> types) {
		userTypes = types;
	}

	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}

	public boolean accept(File file) {
		if (!useFilter || file.isDirectory())
			return true;
		long size = file.length();
		if (sizeFrom >= 0 && size < sizeFrom)
			return false;
		if (sizeTo >= 0 && size > sizeTo)
			return false;
		long time = file.lastModified();
		if (timeFrom >= 0 && time < timeFrom)
			return false;
		if (timeTo >= 0 && time > timeTo)
			return false;
		if (userTypes == null || userTypes.isEmpty())
			return true;
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String type : userTypes) {
			if (type == null)
				continue;
			String ext = type.trim().toLowerCase(Locale.ROOT);
			if (ext.startsWith("*"))
				ext = ext.substring(1);
			if (!ext.startsWith("."))
				ext = "." + ext;
			if (name.endsWith(ext))
				return true;
		}
		return false;
	}
}
