/*
 * Keeps one TCP connection to the room's chat server and turns its byte stream into JSON messages.
 * setupChatRoom replaces any earlier socket, connects to the address in the current AnchorInfo and
 * sends a loginreq frame. Incoming chunks go to received, which keeps a partial frame in the
 * static asyncSocketBuffer between reads. dispatch then sends each whole message, by cmdid, to the
 * login update or to one of the two registered callbacks. The instance, socket and buffer are
 * shared, so every caller uses one connection.
 */
package com.ralvalor.anchortooldemo;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room's chat connection. Frames both ways: 0xCC 0xBB, reserved int 0, payload length (int) and
 * command 10000 (short), little-endian, then the UTF-8 JSON payload.
 */
public class ChatServer {
	/**
	 * received waits for at least this many bytes before it reads a payload length.
	 */
	private static final int HEAD_LENGTH = 12;
	private static ChatServer instance;
	private static volatile AsyncSocket asyncSocket;
	// the partial frame received so far; null when empty
	public static byte[] asyncSocketBuffer;
	private volatile OnChatMsgReceiver chatMsgReceiver;
	private volatile OnChangeOnlineCallback onChangeOnlineCallback;

	public interface OnChatMsgReceiver {
		void onReceiver(String msg);
	}

	public interface OnChangeOnlineCallback {
		void onGetOnLine(String count);
	}

	public static synchronized ChatServer getInstance() {
		if (instance == null) {
			instance = new ChatServer();
		}
		return instance;
	}

	public static AsyncSocket getAsyncSocket() {
		return asyncSocket;
	}

	public static void setAsyncSocket(AsyncSocket socket) {
		asyncSocket = socket;
	}

	/**
	 * Low byte first, so 10000 (0x2710) gives {0x10, 0x27}; bits above the lowest 16 are dropped.
	 */
	public static byte[] shortToBytes(int value) {
		return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
	}

	public void setChatMsgReceiver(OnChatMsgReceiver receiver) {
		chatMsgReceiver = receiver;
	}

	public void setOnChangeOnlineCallback(OnChangeOnlineCallback callback) {
		onChangeOnlineCallback = callback;
	}

	public void setupChatRoom() {
		final AnchorInfo info = AnchorToolApplication.getAnchorInfo();
		// Clearing the old socket's closed callback before closing it keeps that close from
		// touching the shared fields. The closed callback set below also checks identity, so a
		// late close of an older socket never clears the new one.
		AsyncSocket old = asyncSocket;
		if (old != null) {
			asyncSocket = null;
			old.setClosedCallback(null);
			old.close();
		}
		AsyncServer.getDefault().connectSocket(info.chatIP, info.chatPort, new ConnectCallback() {
			@Override
			public void onConnectCompleted(Exception ex, final AsyncSocket socket) {
				// A failed connect is not retried, and asyncSocket stays null.
				if (ex != null) {
					ex.printStackTrace();
					return;
				}
				asyncSocket = socket;
				// A partial frame left from an earlier connection must not be joined to this
				// stream.
				asyncSocketBuffer = null;
				socket.setDataCallback(new DataCallback() {
					@Override
					public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
						received(bb.getAllByteArray());
					}
				});
				socket.setClosedCallback(new CompletedCallback() {
					@Override
					public void onCompleted(Exception e) {
						if (asyncSocket == socket) {
							asyncSocket = null;
							asyncSocketBuffer = null;
						}
					}
				});
				// The login goes out as soon as the socket connects; the server's loginresp comes
				// back through received and dispatch.
				try {
					JSONObject login = new JSONObject();
					login.put("cmdid", "loginreq");
					login.put("roomid", info.chatRoomID);
					login.put("token", info.userToken);
					Util.writeAll(socket, frame(login.toString()), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static byte[] frame(String json) throws UnsupportedEncodingException {
		byte[] body = json.getBytes("UTF-8");
		byte[] packet = new byte[HEAD_LENGTH + body.length];
		packet[0] = (byte) 0xCC;
		packet[1] = (byte) 0xBB;
		for (int i = 0; i < 4; i++) {
			// The length is written little-endian: a 300-byte body (0x12C) writes 0x2C, 0x01, 0, 0
			// into bytes 6 to 9. Bytes 2 to 5 stay 0 from the new array.
			packet[6 + i] = (byte) (body.length >> (8 * i));
		}
		System.arraycopy(shortToBytes(10000), 0, packet, 10, 2);
		System.arraycopy(body, 0, packet, HEAD_LENGTH, body.length);
		return packet;
	}

	// Appends to the partial frame and hands on every whole frame.
	void received(byte[] data) {
		byte[] buf = asyncSocketBuffer;
		if (buf != null) {
			byte[] joined = Arrays.copyOf(buf, buf.length + data.length);
			System.arraycopy(data, 0, joined, buf.length, data.length);
			buf = joined;
		} else {
			buf = data;
		}
		int pos = 0;
		// Example: a 5-byte chunk is kept whole. After 15 more bytes the 20 bytes hold a header,
		// but a 100-byte body is not there yet, so the loop stops and all 20 bytes are kept.
		while (buf.length - pos >= HEAD_LENGTH) {
			if (buf[pos] != (byte) 0xCC || buf[pos + 1] != (byte) 0xBB) {
				pos = buf.length; // lost sync: drop what is buffered
				break;
			}
			int length = (buf[pos + 6] & 0xFF) | (buf[pos + 7] & 0xFF) << 8
					| (buf[pos + 8] & 0xFF) << 16 | (buf[pos + 9] & 0xFF) << 24;
			if (buf.length - pos - HEAD_LENGTH < length) {
				break;
			}
			try {
				dispatch(new String(buf, pos + HEAD_LENGTH, length, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			pos += HEAD_LENGTH + length;
		}
		// Only the unread tail is kept, and it is copied because buf may be the caller's own
		// array.
		asyncSocketBuffer = pos < buf.length ? Arrays.copyOfRange(buf, pos, buf.length) : null;
	}

	/**
	 * Any other cmdid is ignored. Chat and gift messages are passed on as their raw JSON text.
	 */
	private void dispatch(String text) {
		try {
			JSONObject json = new JSONObject(text);
			String cmdid = json.optString("cmdid");
			if ("loginresp".equals(cmdid)) {
				AnchorToolApplication.updateLoginAnchorInfo(json);
			} else if ("usercount".equals(cmdid)) {
				// Each callback is read into a local once, so a setter on another thread cannot
				// null it between the check and the call.
				OnChangeOnlineCallback callback = onChangeOnlineCallback;
				if (callback != null) {
					// A missing count gives 0 from optInt.
					callback.onGetOnLine(String.valueOf(json.optInt("count")));
				}
			} else if ("chatmessage".equals(cmdid) || "giftsend".equals(cmdid)) {
				OnChatMsgReceiver receiver = chatMsgReceiver;
				if (receiver != null) {
					receiver.onReceiver(text);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
