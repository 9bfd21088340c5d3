package app.store;

/**
 * One text file the viewer opened, as HistoryDao stores it: its row id, name, path, open time
 * (epoch millis) and extra metadata.
 */
public class History {
	public int historyId;
	public String name;
	public String filePath;
	public long date;
	public String etc;

	public History(int historyId, String name, String filePath, long date, String etc) {
		this.historyId = historyId;
		this.name = name;
		this.filePath = filePath;
		this.date = date;
		this.etc = etc;
	}
}
