/*
 * Plain holder for one note: date in epoch milliseconds, message and writer.
 */
package app.notes;

public class NoteData {
	
	public long date; 
	public String message;
	public String writer;
	
	public NoteData(long date, String message, String writer) {
		this.date = date;
		this.message = message;
		this.writer = writer;
	}
}
