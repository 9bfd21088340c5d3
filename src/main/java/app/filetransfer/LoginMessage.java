/*
 * Decodes an incoming login frame from a ByteBuffer. parse reads a length int at offset 4 and
 * decodes that many bytes as UTF-8 JSON. It stores the "accesstext" value of the "logininfo"
 * object in accessToken, which stays empty when that object or key is absent.
 */
package app.filetransfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;
import app.filetransfer.JsonHelper;
import app.filetransfer.TextCodec;

public class LoginMessage implements IncomingMessage {
	private ByteBuffer buffer;

	public String text;
	public String accessToken;
	public long timestamp;

	public LoginMessage(ByteBuffer buffer) {
		this.buffer = buffer;
		this.text = "";
		this.accessToken = "";
		this.timestamp = System.currentTimeMillis();
	}

	public void parse() {
		((Buffer) buffer).position(4);
		int len = buffer.getInt(); 
		// A negative length, or one larger than the bytes left after offset 8, throws before any
		// copy.
		if (len < 0 || len > buffer.remaining()) {
			throw new IllegalStateException("Invalid message length: " + len);
		}
		String str = "";
		
		byte[] bb = new byte[len];
		if (len > 0) {
			buffer.get(bb, 0, len);
			// A leading zero byte keeps str empty; the parse then fails and accessToken keeps its
			// previous value.
			if (bb[0] != 0) {
				str = TextCodec.decode(bb, "utf-8");
			}
		}
		
		this.text = str;

		try {
			JSONObject jsonInfo = new JSONObject(str);
			JSONObject jsonLogin = new JsonHelper(jsonInfo).getObject("logininfo");
			if (jsonLogin != null) {
				accessToken = new JsonHelper(jsonLogin).getString("accesstext", "");
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
