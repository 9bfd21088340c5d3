/*
 * Receives one file of a batch transfer, reading a header laid out as FileSendTask.write produces
 * it. readHeader must run first: it reads the session id, file id, total size and fileinfo JSON,
 * then parses the JSON into name, size and directory flag. receiveFile then checks the 0x02 length
 * against that size, keeps the target under the download root and writes the content. Offsets
 * count from the sessionId field and are kept in ReadProgress, so a section already passed is
 * skipped.
 */
package app.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

import app.filetransfer.JsonHelper;
import settings.Paths;
import app.packet.ReadProgress;
import app.progress.ConnectionListener;
import app.filetransfer.TextCodec;

/**
 * 다중 파일 전송 패킷의 헤더를 읽고 파일 데이터를 수신한다.
 */
public class MultiFileSendAck implements IncomingMessage{
	
	private final String tag = "MultiFileSendAck";
	private ByteBuffer buffer;
	
	public File targetFile;
	public int cmdId;
	private int jsonLength;
	
	public String json;
	private long fileSize;
	public long totalSize;
	private String fileName;
	private boolean isDirectory;
	
	public int sessionId;
	public int fileId;
	
	
	public MultiFileSendAck(ByteBuffer buf) {
		buffer = buf;
		json="";
		jsonLength = 0;
		fileSize = 0;
		cmdId = 0;
		sessionId = 0;
		fileId = 0;
		isDirectory = false;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public void readHeader(InputStream in, ReadProgress progress, byte[] extraMsgReadBuffer) throws IOException {
		// 남은 길이 패킷을 읽는다.
		long offset = progress.getOffset();
		long startOffset = 0;
		// 3, 4, sessionId
		if (offset < startOffset + 12) {
			// Each section is read into extraMsgReadBuffer at its absolute offset, but the values
			// come from buffer through sequential gets, so buffer must carry the same bytes in the
			// same order.
			offset = readField(in, progress, extraMsgReadBuffer, offset, startOffset + 12);
			buffer.getInt(); buffer.getInt(); sessionId = buffer.getInt();
		}
		// 3, 4, fileId
		startOffset = 12;
		if (offset < startOffset + 12) {
			offset = readField(in, progress, extraMsgReadBuffer, offset, startOffset + 12);
			buffer.getInt(); buffer.getInt(); fileId = buffer.getInt();
		}
		// 4, 8, totalSize
		startOffset = 24;
		if (offset < startOffset + 16) {
			offset = readField(in, progress, extraMsgReadBuffer, offset, startOffset + 16);
			buffer.getInt(); buffer.getInt(); totalSize = buffer.getLong();
		}
		//0x01, jsonLength
		startOffset = 40;
		if (offset < startOffset + 8) {
			offset = readField(in, progress, extraMsgReadBuffer, offset, startOffset + 8);
			buffer.getInt(); jsonLength = buffer.getInt();
			// readField stores the JSON starting at offset 48 of extraMsgReadBuffer, so a length
			// that would run past the array's end is rejected. With a 4096-byte array, the JSON
			// may be at most 4048 bytes.
			if (jsonLength < 0 || startOffset + 8 + (long) jsonLength > extraMsgReadBuffer.length) {
				LogUtil.e(tag, "jsonLength=" + jsonLength);
				throw new IOException("Invalid json length");
			}
		}
		// json
		long jsonEnd = startOffset + 8 + jsonLength;
		if(offset<jsonEnd) {
			offset = readField(in, progress, extraMsgReadBuffer, offset, jsonEnd);
		}
		// Parsing runs only when the offset stops exactly at the JSON's end, so a later call whose
		// offset is already past that point does not parse again.
		if (offset==jsonEnd) {
			// json parse
			parseJsonInfo();
		}
	}
	
	public void receiveFile(ConnectionListener listener, InputStream in, ReadProgress progress, byte[] extraMsgReadBuffer) throws Exception {
	    long offset = progress.getOffset();
	    //0x02
	    long startOffset = offset;
	    long fileHeaderSize = 8;
	    long endOffset = startOffset + fileHeaderSize;
	    if(startOffset<endOffset) {
	        readField(in, progress, extraMsgReadBuffer, startOffset, endOffset);
	    }
	    if (progress.getOffset()==endOffset) {
	        verifyFileLength();
	    }
	    
	    long length = getFileSize();
	    File saveDir = new File(Paths.downloadRootDir);
	    saveDir.mkdirs();

	    targetFile = new File(saveDir, fileName);
	    // 수신 폴더 밖을 가리키는 파일 이름은 거부한다.
	    String basePath = saveDir.getCanonicalPath();
	    String targetPath = targetFile.getCanonicalPath();
	    // Comparing canonical paths rejects names such as ../../x that resolve outside the
	    // download root. The added separator keeps a sibling folder like downloads2 from passing
	    // as downloads.
	    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
	    	throw new IOException("Invalid file name");
	    }
	    if(isDirectory()) {
	    	targetFile.mkdirs();
	    	listener.onFileProgress(this, sessionId, fileId, 1, 1);
	    }else {
	    	int flen = (int) getFileSize();
		    
		    int percent = 0;
		    int pastPercent = -1;
		    if(flen >0) {
			    FileOutputStream fos = new FileOutputStream(targetFile);
			    try {
			    long receiveLength = 0;
			    int readlength = 0;
			    while (receiveLength < length)
			    {
			    	// Each read asks for no more than the bytes still owed, so the loop does not
			    	// consume bytes that belong to the next packet.
			    	readlength = in.read(extraMsgReadBuffer, 0, Math.min((int)(length - receiveLength), extraMsgReadBuffer.length));
			    	receiveLength += readlength;
			    	fos.write(extraMsgReadBuffer, 0, readlength);
			    	fos.flush();
			    	percent = (int)((double)receiveLength / flen * 100);
			    	if (percent > pastPercent) {
			    		listener.onFileProgress(this, sessionId, fileId, flen, receiveLength);
			    		pastPercent = percent;
			    	}
			    }
			    } finally {
			    fos.close();
			    }
		    }else {//파일의 사이즈가 0인 경우 빈을 파일을 생성해야 한다.
		    	targetFile.createNewFile();
		    	listener.onFileProgress(this, sessionId, fileId, 1, 1);
		    }
	    }
	}
	
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. The offset is saved to
	 * progress after each read, and end of stream throws rather than leaving a partial field.
	 */
	private long readField(InputStream in, ReadProgress progress, byte[] buf, long offset, long end) throws IOException {
		// The callers read a packet's header in one call, so a short read is followed by the next.
		while (offset < end) {
			int n = in.read(buf, (int)offset, (int)(end - offset));
			if (n < 0) {
				throw new IOException("Stream ended");
			}
			offset += n;
			progress.setOffset(offset);
		}
		return offset;
	}
	
	public void verifyFileLength() throws Exception {
		buffer.getInt();
	    int len = buffer.getInt();
	    if(fileSize!=len) {
	    	LogUtil.e(tag,"length="+len+",fileLeng="+fileSize);
	    	throw new Exception("File Length Error");
	    }
	}
	
	public void parseJsonInfo() {
		String tmp="";
	    byte jsonBytes[] = new byte[jsonLength];
	    if(jsonLength>0) {
	    	buffer.get(jsonBytes, 0, jsonBytes.length);
	    	// A JSON block that starts with a zero byte is taken as empty text. Parsing that text
	    	// fails and is logged, and the earlier file fields stay in place.
	    	if(jsonBytes[0]!=0) {
			    tmp = TextCodec.decode(jsonBytes, "utf-8");
	    	}
	    }
	    this.json = tmp;
	    
	    try {
	    	JSONObject root = new JSONObject(json);
	    	JsonHelper jh = new JsonHelper(root);
	    	JSONObject fileinfo = jh.getObject("fileinfo");
	    	if(fileinfo!=null) {
	    		jh = new JsonHelper(fileinfo);
	    		fileName = jh.getString("filename", "");
	    		fileSize = jh.getLong("filesize", 0);
	    		isDirectory = jh.getBoolean("isdirectory",false);
	    		cmdId = jh.getInt("cmdId", 0);
	    	}
	    }catch(Exception e) {
	    	LogUtil.e(e);
	    }
	}


	/**
	 * Clears only the per-file fields and the buffer. sessionId, fileId, totalSize, cmdId and
	 * fileName keep their last values until a new header is parsed.
	 */
	public void reset() {
		json="";
		jsonLength = 0;
		fileSize = 0;
		isDirectory = false;
		buffer.clear();
	}




}
