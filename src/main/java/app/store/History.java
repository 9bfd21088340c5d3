package app.store;

/**
 * One row of the text viewer's open history (HistoryDao's table): the file opened, its name, when
 * it was opened and extra data.
 */
public class History {
	public int historyId;
	public String name;
	public String filePath;
	public long date;
	public String etc;

	public History() {
	}

	public History(int historyId, String name, String filePath, long date, String etc) {
		this.historyId = historyId;
		this.name = name;
		this.filePath = filePath;
		this.date = date;
		this.etc = etc;
	}
}
