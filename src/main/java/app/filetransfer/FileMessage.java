/*
 * Receives one file over an InputStream in two stages that must run in order. readHeader reads an
 * 8-byte prefix whose second int is the JSON length, then the JSON, whose "fileinfo" object
 * supplies the file name, size and cmdId. receive then reads two more ints, checks the second
 * against that size, and streams that many bytes into a file under Paths.downloadRootDir. The
 * ReadProgress position counts header bytes already read into tempBuffer. The headerParsed and
 * complete flags make repeat calls do nothing until reset.
 */
package app.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;
import app.filetransfer.JsonHelper;
import settings.Paths;
import app.packet.ReadProgress;
import app.progress.ConnectionListener;
import app.filetransfer.TextCodec;

public class FileMessage implements IncomingMessage {
	private ByteBuffer buffer;
	private String fileName;

	private boolean headerParsed;
	private boolean complete;
	private int jsonLength;
	private long fileSize;
	
	public String text;
	public File file;
	public int cmdId;
	public long timestamp;

	public FileMessage(ByteBuffer buffer) {
		this.buffer = buffer;
		this.text = "";
		this.headerParsed = false;
		this.complete = false;
		this.jsonLength = 0;
		this.fileSize = 0;
		this.cmdId = 0;
		this.timestamp = System.currentTimeMillis();
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public int getJsonLength() {
		return jsonLength;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void receive(final ConnectionListener connectionListener, final InputStream ips, ReadProgress progress, byte[] tempBuffer) throws Exception {
		if (!complete) {
			long streamPosition = progress.getPosition();
			// header, json body and the two trailing ints checked by verifyLength()
			long headerLength = 4 + 4 + (long) jsonLength + 4 + 4;
			while (streamPosition < headerLength) {
				// A read may return fewer bytes than asked, so reading goes on until the header is in.
				streamPosition += ips.read(tempBuffer, (int) streamPosition, (int) (headerLength - streamPosition));
				progress.setPosition(streamPosition);
			}

			// verifyLength reads from buffer where parseJson stopped. With a jsonLength of 20, the
			// two ints sit at bytes 28 to 35 of the 36-byte header, and a size mismatch throws
			// before any file is opened.
			if (progress.getPosition() == headerLength) {
				verifyLength();
			}

			long fileRemaining = getFileSize();
			File homePath = new File(Paths.downloadRootDir);
			homePath.mkdirs();
			// keep only the last path element so a received name cannot leave the target folder
			file = new File(homePath, new File(fileName).getName()); 
			FileOutputStream fos = new FileOutputStream(file);
			try {

			// Percent is sum over this int size; for example, 512 of 2048 bytes gives 25.
			// onFileStarted fires only when that whole number rises, not on every chunk.
			int totalLength = (int)getFileSize();
			long sum = 0;
			int percent = -1;
			while (fileRemaining > 0) {
				// Each read asks for no more than what is left of the file or the length of
				// tempBuffer, whichever is smaller.
				int readCount = ips.read(tempBuffer, 0, Math.min((int)(fileRemaining), tempBuffer.length));
				fileRemaining -= readCount;
				sum += readCount;
				fos.write(tempBuffer, 0, readCount);
				fos.flush();

				int newPer = (int) (((double) sum / totalLength) * 100);
				if (newPer > percent) {
					percent = newPer;
					connectionListener.onFileStarted(this, totalLength, (int) sum, newPer);
				}
			}

			} finally {
				fos.close();
			}
			// Once this is set, later calls to receive return at once until reset clears it.
			complete = true;

		}
	}

	public void verifyLength() throws Exception {
		// the first int is skipped
		buffer.getInt();
		int length = buffer.getInt();
		
		if (fileSize != length) {
			throw new Exception("File Length Error");
		}
	}

	public void readHeader(InputStream ips, ReadProgress progress, byte[] tempBuffer) throws IOException {
		if (!headerParsed) {
			long streamPosition = progress.getPosition();
			// The first 8 bytes hold a leading int and the JSON length. Both loops start from the
			// saved progress position rather than from zero.
			long requiredPosition = 8;
			while (streamPosition < requiredPosition) {
				streamPosition += ips.read(tempBuffer, (int) streamPosition, (int) (requiredPosition - streamPosition));
				progress.setPosition(streamPosition);
			}

			if (streamPosition == requiredPosition) {
				readJsonLength();
				// The bound keeps the whole header, 16 fixed bytes plus the JSON, inside
				// tempBuffer, which receive later fills at the running offset. For example, a
				// 1024-byte tempBuffer allows a jsonLength of up to 1008.
				if (jsonLength < 0 || (long) jsonLength + 16 > tempBuffer.length) {
					throw new IOException("Invalid header length: " + jsonLength);
				}
			}

			requiredPosition = 8 + getJsonLength();
			while (streamPosition < requiredPosition) {
				streamPosition += ips.read(tempBuffer, (int) streamPosition, (int) (requiredPosition - streamPosition));
				progress.setPosition(streamPosition);
			}

			if (streamPosition == requiredPosition) {
				parseJson();
			}
		}
	}

	public void parseJson() {
		int len = jsonLength;
		// The bytes come from buffer's current position, which readJsonLength leaves at 8, the
		// start of the JSON.
		if (len < 0 || len > buffer.remaining()) {
			throw new IllegalStateException("Invalid header length: " + len);
		}
		
		String str = "";
		byte[] bb = new byte[len];
		if (len > 0) {
			buffer.get(bb, 0, len);
            // A zero first byte leaves text empty, so the JSON parse fails and fileName, fileSize
            // and cmdId keep their previous values.
            if (bb[0] != 0) {
            	str = TextCodec.decode(bb, "utf-8");
            }
		}
		text = str;
		headerParsed = true;
		
		try {
			JSONObject jsonContainer = new JSONObject(text);
			JSONObject jsonInfo = new JsonHelper(jsonContainer).getObject("fileinfo");
			if (jsonInfo != null) {
				JsonHelper fileInfo = new JsonHelper(jsonInfo);
				fileName = fileInfo.getString("filename", "");
				fileSize = fileInfo.getLong("filesize", 0L);
				cmdId = fileInfo.getInt("cmdId", 0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void readJsonLength() {
		((Buffer) buffer).position(4);
		jsonLength = buffer.getInt();
	}

	/**
	 * Returns the flags and lengths to their start values and clears buffer to position 0 with its
	 * capacity as the limit. fileName, file and cmdId are left as they are.
	 */
	public void reset() {
		text = "";
		headerParsed = false;
		complete = false;
		jsonLength = 0;
		fileSize = 0;
		((Buffer) buffer).clear();
	}
}
