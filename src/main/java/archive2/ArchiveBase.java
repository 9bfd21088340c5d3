package archive2;

/**
 * Subclasses share one static busy flag, so only one operation runs at a time.
 */
public abstract class ArchiveBase {
	
	///////////////////////////////////////////////////
	//For 7Zip
	public static int modeDefault = 0;
	public static int modeSelect = 1;
	public static int modeFlat = 2;
	
	//busy check --two or more processes cannot access same archive at one time
	protected static volatile boolean busy;

	/** Sets busy when it is clear; false while another job holds it. */
	protected static synchronized boolean acquireBusy() {
		if (busy)
			return false;
		busy = true;
		return true;
	}
}
