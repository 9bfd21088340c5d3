/*
 * Sends one file or directory of a batch transfer in two steps. First write fills the packet
 * header into a ByteBuffer, then send streams the file's bytes to the output stream and reports
 * progress to a ConnectionListener. The header holds the session id, the file id, the batch total
 * size, the fileinfo JSON and the file's byte length, in the layout that MultiFileSendAck reads
 * back.
 */
package app.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.test.flashtest.util.LogUtil;

import app.progress.ConnectionListener;

public class FileSendTask implements OutgoingPacket {
	public BatchSendTask parent;
	
    public File file;
    public int type;
    public String fileName;
    public int sessionId;
    public int fileId;
    public long fileSize;
    
    boolean cancelled;
    
    public FileSendTask(String fileInfoJson, File file, int sessionId, int fileId, long fileSize, BatchSendTask parent) {
        // fileInfoJson is the fileinfo JSON text from CommandBuilder, and write() sends it as the
        // 0x01 field.
        this.fileName = fileInfoJson;
        this.file = file;
        this.type = 5;
        
        this.sessionId = sessionId;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.parent = parent;
        this.cancelled = false;
    }
    
    public boolean send(ConnectionListener listener, OutputStream out) {
        boolean retval = false;
        // A directory has no content bytes, so it is reported as complete (1 of 1) and counts as
        // sent. A missing or unreadable file matches neither branch and returns false.
        if (file.exists() && file.isDirectory()) {
            retval = true;
            listener.onBatchProgress(this, sessionId, fileId, 1, 1);
            try { out.flush(); } catch (IOException e) { LogUtil.e(e); }
        } else if (file.exists() && file.isFile() && file.canRead()) {
            try {
                int flen = (int) file.length();
                int percent = 0;
                int pastPercent = -1;
                if (flen > 0) {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                    int bsize = 0xFFFF;
                    byte[] buffer = new byte[bsize];
                    int readlength = 0;
					int sum = 0;
					while ((readlength=fis.read(buffer)) > -1) {
						out.write(buffer,0,readlength);
						sum += readlength;
						
						// The listener is called only when the whole-number percent rises. For
						// example, a 200000-byte file read in 65535-byte chunks reports at 32, 65,
						// 98 and 100 percent, plus the final call below.
						percent = (int) ((double) sum / flen * 100);
	                    if (percent > pastPercent) {
	                        listener.onBatchProgress(this, sessionId, fileId, flen, sum);
	                        pastPercent = percent;
	                    }
	                    
	                    Thread.sleep(0);
					}
                    
                    listener.onBatchProgress(this, sessionId, fileId, flen, flen);
                    } finally {
                        fis.close();
                    }
                    out.flush();
                    retval = true;
                } else {
                    // An empty file sends no bytes but is still reported as 1 of 1, so the
                    // listener sees it complete.
                    listener.onBatchProgress(this, sessionId, fileId, 1, 1);
                    out.flush();
                    retval = true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return retval;
    }

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public boolean write(ByteBuffer buffer) throws UnsupportedEncodingException {
		if (file.exists() && file.canRead()) {
			byte[] filenameUtf8 = fileName.getBytes("UTF-8");
			// The length counts what follows the 12-byte type and length prefix: three fixed
			// fields (12 + 12 + 16 bytes), the 0x01 tag and length (8), the JSON bytes, the 0x02
			// tag and length (8) and the file content. For example, 100 JSON bytes and a 1000-byte
			// file give 1156.
			long fileSendLength = filenameUtf8.length + 12 + 12 + 16 + 8 + file.length() + 8;
			
			buffer.putInt(type); buffer.putLong(fileSendLength);
			
			buffer.putInt(3); buffer.putInt(4); buffer.putInt(sessionId); //sessionId
			buffer.putInt(3); buffer.putInt(4); buffer.putInt(fileId); //fileId
			buffer.putInt(4); buffer.putInt(8); buffer.putLong(fileSize); //totalSize
			
			buffer.putInt(0x01); buffer.putInt(filenameUtf8.length);
			buffer.put(filenameUtf8);
			// Only the header goes into the buffer; send writes the announced content bytes
			// afterwards.
			buffer.putInt(0x02); buffer.putInt((int) file.length());
			return true;
		}else{
			return false;
		}
	}

	@Override
	public long getTimestamp() {
		return fileSize;
	}
	
	@Override
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

}
