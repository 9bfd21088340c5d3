package app.filetransfer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

import org.test.flashtest.util.LogUtil;

public class BatchSendTask implements OutgoingPacket {
	public int type;
	
    public File folder;
    public int sessionId;
    public long fileSize;
    private Vector tasks;
    
    private boolean cancelled;
    
    public BatchSendTask(File file, int sessionId, long fileSize) {
        this.type = 6;
        this.folder = file;
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.tasks = new Vector();
    }
    
    /**
     * contains uses equals, so only re-adding the same instance is ignored.
     */
    public void addTask(FileSendTask task){
    	if(!this.tasks.contains(task)) {
    	this.tasks.add(task);
    	}
    }

	@Override
	public int getType() {
		return type;
	}

	@Override
	public boolean write(ByteBuffer buffer) {
		return false;
	}

	@Override
	public long getTimestamp() {
		return fileSize;
	}
	
	/**
	 * Cancels each child. Iterates over a copy of the list, so changes to the list during
	 * iteration do not stop the remaining children from being cancelled.
	 */
	@Override
	public void cancel() {
		cancelled = true;
		
		try {
			Iterator it = new Vector(tasks).iterator();
			while(it.hasNext()) {
				FileSendTask task = (FileSendTask)it.next();
				task.cancel();
			}
		}catch(Exception e) {
			LogUtil.e(e);
		}
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
