/*
 * Decodes an incoming chat frame held in a ByteBuffer. parse skips the leading int and reads a
 * length int at offset 4. It decodes that many bytes as UTF-8 JSON and copies sender, message and
 * cmdId from its "chatinfo" object. timestamp is taken at construction, not at parse.
 */
package app.filetransfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;
import app.filetransfer.JsonHelper;
import app.filetransfer.TextCodec;

public class ChatMessage implements IncomingMessage {
	private ByteBuffer buffer;
	
	public String sender;
	public String message;
	public String text;
	public int cmdId;
	public long timestamp;

	public ChatMessage(ByteBuffer buffer) {
		this.buffer = buffer;
		this.text = "";
		this.cmdId = 0;
		this.timestamp = System.currentTimeMillis();
	}
	
	public void parse() {
		((Buffer) buffer).position(4);
		int len = buffer.getInt();
		// The bound stops get from running past the limit; for example, a len of 50 with only 40
		// bytes remaining is rejected before anything is copied.
		if (len < 0 || len > buffer.remaining()) {
			throw new IllegalStateException("Invalid message length: " + len);
		}
		String str = "";
		
		byte[] bb = new byte[len];
		if (len > 0) {
			buffer.get(bb, 0, len);
			// A zero first byte leaves str empty, so the JSON parse below fails and the fields
			// keep their earlier values.
			if (bb[0] != 0) {
				str = TextCodec.decode(bb, "utf-8");
			}
		}
		
		this.text = str;
		
		try {
			JSONObject jsonInfo = new JSONObject(str);
			JSONObject jsonChat = new JsonHelper(jsonInfo).getObject("chatinfo");
			if (jsonChat != null) {
				JsonHelper chatInfo = new JsonHelper(jsonChat);
				sender = chatInfo.getString("sender", "");
				message = chatInfo.getString("message", "");
				cmdId = chatInfo.getInt("cmdId", 0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
