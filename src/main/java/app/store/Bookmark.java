package app.store;

/**
 * This class represents a bookmark entity in the text viewer application.
 * It stores information about a text file location that has been marked by the user,
 * including file path, line number, scroll position, and optional metadata.
 * Bookmarks allow users to quickly navigate to important locations in text files.
 */
public class Bookmark {
	public int bookmarkId;		// Unique identifier for the bookmark in the database
	public String filePath;		// Full path to the bookmarked file
	public String comment;		// User-added comment or label for the bookmark
	/**
	 * A value of -1 marks a whole-file bookmark, as BookmarkDao queries it.
	 */
	public int lineNum;			// Line number in the file where the bookmark is located
	public int distanceFromTop;	// Scroll position from the top of the file
	public String etc;			// Additional metadata or extra information about the bookmark

	/**
	 * Leaves bookmarkId at 0 and all strings null.
	 */
	public Bookmark() {
	}

	/**
	 * Assigns values to the bookmark's properties
	 * Note: This method doesn't set the bookmarkId, which remains unchanged
	 * 
	 * @param filePath Full path to the bookmarked file
	 * @param comment User-added comment or label
	 * @param lineNum Line number in the file
	 * @param distanceFromTop Scroll position from the top
	 * @param etc Additional metadata or information
	 */
	public void assign(String filePath, String comment, int lineNum, int distanceFromTop, String etc) {
		// bookmarkId is left as it is, so an object read from the table can be edited here and
		// then passed to updateBookmark, which matches rows by that id.
		this.filePath = filePath;
		this.comment = comment;
		this.lineNum = lineNum;
		this.distanceFromTop = distanceFromTop;
		this.etc = etc;
	}
	
	/**
	 * Constructor to create a bookmark with all properties initialized
	 * 
	 * @param bookmarkId Unique identifier for the bookmark
	 * @param filePath Full path to the bookmarked file
	 * @param comment User-added comment or label
	 * @param lineNum Line number in the file
	 * @param distanceFromTop Scroll position from the top
	 * @param etc Additional metadata or information
	 */
	public Bookmark(int bookmarkId, String filePath, String comment, int lineNum, int distanceFromTop, String etc) {
		this.bookmarkId = bookmarkId;
		this.filePath = filePath;
		this.comment = comment;
		this.lineNum = lineNum;
		this.distanceFromTop = distanceFromTop;
		this.etc = etc;
	}
}
