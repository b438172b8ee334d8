/*
 * Runs ChatServer against a local ServerSocket. It checks the loginreq that ChatServer sends, then
 * feeds frames split and joined across writes and checks what reaches the callbacks and
 * AnchorInfo.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
	@After
	public void tearDown() {
		// ChatServer is a singleton, so its callbacks and socket are cleared here to keep them
		// from carrying into later tests.
		ChatServer.getInstance().setChatMsgReceiver(null);
		ChatServer.getInstance().setOnChangeOnlineCallback(null);
		if (ChatServer.getAsyncSocket() != null) {
			ChatServer.getAsyncSocket().close();
		}
	}

	@Test
	public void splitAndJoinedFramesAreDispatched() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		ChatServer.getInstance().setChatMsgReceiver(got::add);
		ChatServer.getInstance().setOnChangeOnlineCallback(count -> got.add("count " + count));
		// Port 0 takes any free loopback port, and AnchorInfo is pointed at it before
		// setupChatRoom reads the address.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			AnchorToolApplication.anchorInfo = new AnchorInfo(new JSONObject("{\"data\":{\"token\":\"tk\"}}"));
			AnchorInfo info = AnchorToolApplication.getAnchorInfo();
			info.chatIP = "127.0.0.1";
			info.chatPort = server.getLocalPort();
			info.chatRoomID = "1001";
			ChatServer.getInstance().setupChatRoom();
			try (Socket s = server.accept()) {
				JSONObject login = LiveStage.read(s);
				assertEquals("loginreq", login.getString("cmdid"));
				assertEquals("1001", login.getString("roomid"));
				assertEquals("tk", login.getString("token"));

				String chat = "{\"cmdid\":\"chatmessage\",\"fromname\":\"Viewer\",\"content\":\"hi\"}";
				String gift = "{\"cmdid\":\"giftsend\",\"data\":{\"nickname\":\"Viewer\",\"count\":2}}";
				byte[] resp = frame("{\"cmdid\":\"loginresp\",\"code\":0,\"data\":{\"uid\":7,\"gid\":3,\"sid\":\"s7\","
						+ "\"timestamp\":1,\"roomdata\":{}}}");
				byte[] joined = join(frame("{\"cmdid\":\"usercount\",\"count\":5}"), frame(chat),
						frame("{\"cmdid\":\"notice\",\"content\":\"x\"}"), frame(gift));
				OutputStream out = s.getOutputStream();
				// 5 bytes is less than the 12-byte header, so ChatServer keeps them. After the
				// next 15 the header is complete but the body is not, so loginresp is dispatched
				// only with the third write.
				send(out, Arrays.copyOf(resp, 5));
				send(out, Arrays.copyOfRange(resp, 5, 20));
				// The third write ends the login frame and carries the next four frames minus
				// their last 9 bytes, so the gift frame completes only with the fourth write.
				send(out, join(Arrays.copyOfRange(resp, 20, resp.length), Arrays.copyOf(joined, joined.length - 9)));
				send(out, Arrays.copyOfRange(joined, joined.length - 9, joined.length));

				assertEquals("count 5", got.poll(5, TimeUnit.SECONDS));
				assertEquals(chat, got.poll(5, TimeUnit.SECONDS));
				assertEquals(gift, got.poll(5, TimeUnit.SECONDS));
				// The notice frame is parsed but has no handler, so after the three expected
				// entries the queue stays empty.
				assertNull(got.poll(200, TimeUnit.MILLISECONDS));
				// The loginresp frame reached updateLoginAnchorInfo, which set uid, gid and sid.
				assertEquals(7, info.uid);
				assertEquals(3, info.gid);
				assertEquals("s7", info.sid);
			}
		}
	}

	private static byte[] frame(String json) {
		return LiveStage.frame(json.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			all = Arrays.copyOf(all, all.length + p.length);
			System.arraycopy(p, 0, all, all.length - p.length, p.length);
		}
		return all;
	}

	private static void send(OutputStream out, byte[] piece) throws Exception {
		out.write(piece);
		out.flush();
		// The pause makes it likely that each piece arrives as its own read.
		Thread.sleep(100);
	}
}
