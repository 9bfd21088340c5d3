/*
 * Decodes an incoming join frame from a ByteBuffer. parse reads a length int at offset 4, decodes
 * that many bytes as UTF-8 JSON, and copies nickname, sender and message from its "joininfo"
 * object. The raw text stays in text, and timestamp marks construction time.
 */
package app.filetransfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;
import app.filetransfer.JsonHelper;
import app.filetransfer.TextCodec;

public class JoinMessage implements IncomingMessage {

	private ByteBuffer buffer;

	public String nickname;
	public String sender;
	public String message;
	public String text;
	public long timestamp;

	public JoinMessage(ByteBuffer buffer) {
		this.buffer = buffer;
		this.text = "";
		this.timestamp = System.currentTimeMillis();
	}
	
	public void parse() {
		((Buffer) buffer).position(4);
		int len = buffer.getInt(); 
		// The length must fit in what remains after offset 8; for example, 30 with 25 bytes left
		// throws instead of reading past the limit.
		if (len < 0 || len > buffer.remaining()) {
			throw new IllegalStateException("Invalid message length: " + len);
		}
		String str = "";
		
		byte[] bb = new byte[len];
		if (len > 0) {
			buffer.get(bb, 0, len);
			// A zero first byte leaves str empty, so the JSON parse fails and the three fields
			// stay unset.
			if (bb[0] != 0) {
				str = TextCodec.decode(bb, "utf-8");
			}
		}
		
		this.text = str;

		try {
			JSONObject jsonInfo = new JSONObject(str);
			JSONObject jsonJoin = new JsonHelper(jsonInfo).getObject("joininfo");
			if (jsonJoin != null) {
				JsonHelper joinInfo = new JsonHelper(jsonJoin);
				nickname = joinInfo.getString("nickname", "");
				sender = joinInfo.getString("sender", "");
				message = joinInfo.getString("message", "");
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
