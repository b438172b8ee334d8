/*
 * Checks how AnchorInfo and the AnchorToolApplication helpers read the login, room and live-stream
 * answers. It covers which fields fall back to empty strings and which keep earlier values when a
 * key is missing.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnchorInfoTest {
	/**
	 * Wraps data in a code-0 answer and installs the result as the shared anchorInfo, which the
	 * room and stream helpers then update.
	 */
	private static AnchorInfo login(String data) throws Exception {
		AnchorToolApplication.anchorInfo = new AnchorInfo(new JSONObject("{\"code\":0,\"data\":" + data + "}"));
		return AnchorToolApplication.anchorInfo;
	}

	private static void room(String data) throws Exception {
		AnchorToolApplication.updateChatRoomInfo(new JSONObject("{\"code\":0,\"data\":" + data + "}"));
	}

	@Test
	public void loginAnswerGivesTokenRoomAndPhoneWithEmptyDefaults() throws Exception {
		AnchorInfo a = login("{\"uid\":10001,\"nickname\":\"n\",\"isAnchor\":true,\"roomId\":\"1001\","
				+ "\"bindMobile\":\"13800000001\",\"token\":\"t1\"}");
		assertEquals("t1 10001 1001 13800000001 n", a.userToken + " " + a.anchorId + " " + a.roomId + " " + a.bindMobile
				+ " " + a.nickName);
		assertTrue(a.isAnchor);
		// Missing keys give empty strings for token, room and phone, and false for isAnchor.
		a = login("{\"uid\":10002}");
		assertEquals("||", a.userToken + "|" + a.roomId + "|" + a.bindMobile);
		assertFalse(a.isAnchor);
	}

	@Test
	public void roomAnswerGivesChatAddressFromServersListOrServerIpForm() throws Exception {
		AnchorInfo a = login("{\"token\":\"t\"}");
		String list = "{\"list\":[{\"ip\":\"127.0.0.1\",\"port\":7000,\"chatroom_id\":1001}]}";
		// The encoder is java.util.Base64 from the import, not the app's Base64 class, because a
		// single-type import shadows a type in the same package.
		room("{\"gameId\":65,\"fansTitle\":\"f\",\"url\":\"/1001\",\"flashvars\":{\"Servers\":\""
				+ Base64.getEncoder().encodeToString(list.getBytes(StandardCharsets.UTF_8)) + "\"}}");
		assertEquals("65 f /1001 127.0.0.1:7000 1001", a.gameId + " " + a.fansTitle + " " + a.roomUrl + " " + a.chatIP
				+ ":" + a.chatPort + " " + a.chatRoomID);
		// No url key leaves roomUrl empty, hence the two spaces in the expected string.
		room("{\"gameId\":28,\"fansTitle\":\"g\",\"flashvars\":{\"ServerIp\":\"10.0.0.2\",\"ServerPort\":7001,"
				+ "\"ChatRoomId\":1002}}");
		assertEquals("28 g  10.0.0.2:7001 1002", a.gameId + " " + a.fansTitle + " " + a.roomUrl + " " + a.chatIP
				+ ":" + a.chatPort + " " + a.chatRoomID);
		// Only ServerIp is given, so port 7001 and room 1002 stay from the previous answer.
		room("{\"gameId\":1,\"fansTitle\":\"i\",\"flashvars\":{\"ServerIp\":\"10.0.0.3\"}}");
		assertEquals("10.0.0.3:7001 1002", a.chatIP + ":" + a.chatPort + " " + a.chatRoomID);
	}

	@Test
	public void liveStreamAnswerSplitsRtmpUrlAndVideoId() throws Exception {
		AnchorInfo a = login("{\"token\":\"t\"}");
		AnchorToolApplication.setLiveStream(new JSONObject("{\"code\":0,\"data\":{\"publishUrl\":\"live-1001\","
				+ "\"rtmpUrl\":\"rtmp://127.0.0.1:1935/live\",\"videoId\":\"room1001?k1\"}}"));
		// rtmpUrl gives the scheme and the host without the port, and videoId splits at ? into
		// title and kString. fullRtmpUrl joins rtmpUrl and videoId with a slash.
		assertEquals("rtmp 127.0.0.1 room1001 k1 live-1001 rtmp://127.0.0.1:1935/live/room1001?k1", a.rtmp + " " + a.cdn
				+ " " + a.title + " " + a.kString + " " + a.publishUrl + " " + a.fullRtmpUrl);
		AnchorToolApplication.setLiveStream(new JSONObject("{\"code\":0,\"data\":{\"publishUrl\":\"p\","
				+ "\"rtmpUrl\":\"rtmp://cdn.example/app\",\"videoId\":\"room2\"}}"));
		// A videoId without ? leaves kString at k1 from the previous answer.
		assertEquals("cdn.example room2 k1 rtmp://cdn.example/app/room2", a.cdn + " " + a.title + " " + a.kString + " "
				+ a.fullRtmpUrl);
	}
}
