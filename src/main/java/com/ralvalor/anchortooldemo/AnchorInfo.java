/*
 * Accumulates the signed-in anchor's session state from several JSON responses, each of which
 * wraps its payload in a "data" object. The constructor reads the account fields.
 * updateLoginAnchorInfo, updateChatRoomInfo and setLiveStream each fill their own group of fields
 * later. Every method catches its own parsing errors, so a failing response leaves the fields it
 * had not yet reached unchanged. The three update methods return the application-wide instance
 * held by AnchorToolApplication rather than this, and that class's static wrappers call them on
 * that instance.
 */
package com.ralvalor.anchortooldemo;

import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnchorInfo {
	String anchorIcon;
	String userToken;
	String anchorId;
	String nickName;
	String bindMobile;
	boolean isAnchor;
	String roomId;
	String roomUrl;
	String rtmp;
	String cdn;
	String title;
	String kString;
	String publishUrl;
	String fullRtmpUrl;
	String chatIP;
	int chatPort;
	String chatRoomID;
	int gameId;
	String fansTitle;
	int uid;
	int gid;
	String sid;
	int timestamp;
	int status;
	JSONObject roomData;
	JSONArray chatList;
	private StringTokenizer tokenizer;

	/**
	 * A missing "data" object throws and is caught, which leaves every field null or false. A
	 * missing key inside it gives an empty string or false instead.
	 */
	public AnchorInfo(JSONObject json) {
		try {
			json = json.getJSONObject("data");
			userToken = json.optString("token", "");
			anchorId = json.optString("uid", "");
			isAnchor = json.optBoolean("isAnchor", false);
			roomId = json.optString("roomId", "");
			nickName = json.optString("nickname", "");
			bindMobile = json.optString("bindMobile", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public AnchorInfo updateChatRoomInfo(JSONObject json) {
		try {
			json = json.optJSONObject("data");
			// gameId and fansTitle are required: if either is absent, the JSONException skips all
			// chat server parsing, though a gameId read before the failure stays set.
			gameId = json.getInt("gameId");
			fansTitle = json.getString("fansTitle");
			roomUrl = json.optString("url", "");
			// With "Servers", the chat address comes from a random entry of its list. Without it,
			// the fields given directly are used, and any that are absent keep their earlier
			// values.
			if (json.has("flashvars")) {
				json = json.getJSONObject("flashvars");
				if (json.has("Servers")) {
					// the server list is a Base64 encoded JSON document
					String servers = json.optString("Servers");
					String kServersString = new String(Base64.decode(servers.toCharArray()));
					JSONObject jsonServersObject = new JSONObject(kServersString);
					if (jsonServersObject.has("list")) {
						chatList = jsonServersObject.getJSONArray("list");
						getRandomChatAddressPort();
					}
				} else {
					if (json.has("ServerIp")) {
						chatIP = json.optString("ServerIp");
					}
					if (json.has("ServerPort")) {
						chatPort = json.optInt("ServerPort");
					}
					if (json.has("ChatRoomId")) {
						// The room id is read as an int and kept as text, so 123 becomes "123".
						chatRoomID = json.optInt("ChatRoomId") + "";
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AnchorToolApplication.getAnchorInfo();
	}

	/**
	 * Clears the chat address first, then picks an index uniformly from 0 to length - 1 (0, 1 or 2
	 * for three servers); with no list the address stays empty. It is public, so calling it again
	 * re-picks a server from the same list.
	 */
	public void getRandomChatAddressPort() {
		chatIP = "";
		chatPort = 0;
		chatRoomID = "";
		if (chatList != null && chatList.length() > 0) {
			int index = new Random().nextInt(chatList.length());
			try {
				JSONObject json = chatList.getJSONObject(index);
				chatIP = json.optString("ip");
				chatPort = json.optInt("port");
				chatRoomID = json.getInt("chatroom_id") + "";
			} catch (JSONException e) {
				chatIP = "";
				chatPort = 0;
			}
		}
	}

	public AnchorInfo updateLoginAnchorInfo(JSONObject jsonObject) {
		try {
			if (jsonObject.has("data")) {
				JSONObject dataJsonObject = jsonObject.getJSONObject("data");
				// Fields are assigned in order, so a missing key keeps the ones before it updated
				// and leaves the rest as they were; the exception is discarded.
				uid = dataJsonObject.getInt("uid");
				gid = dataJsonObject.getInt("gid");
				sid = dataJsonObject.getString("sid");
				timestamp = dataJsonObject.getInt("timestamp");
				roomData = dataJsonObject.getJSONObject("roomdata");
			}
		} catch (Exception e) {

		}
		return AnchorToolApplication.getAnchorInfo();
	}
	
	public AnchorInfo setLiveStream(JSONObject jsonObject) {
		try {
			JSONObject subJsonObject = jsonObject.getJSONObject("data");
			publishUrl = subJsonObject.getString("publishUrl");
			String rtmpUrl = subJsonObject.getString("rtmpUrl");
			String videoId = subJsonObject.getString("videoId");
			// Joins the two parts with one slash, so "a" and "b" give "a/b".
			fullRtmpUrl = String.format("%s/%s", rtmpUrl, videoId);
			// first two tokens of the rtmp url: scheme and host
			tokenizer = new StringTokenizer(rtmpUrl, ":/");
			int count = 0;
			while (tokenizer.hasMoreTokens()) {
				if (++count == 1) {
					rtmp = tokenizer.nextToken();
				}
				if (count == 2) {
					cdn = tokenizer.nextToken();
					break;
				}
			}
			
			// video id is split into the title and the query part
			count = 0;
			// Every "?" splits: for "a?b?c" title is "a" and kString is "b". Without any "?",
			// kString keeps its earlier value.
			tokenizer = new StringTokenizer(videoId, "?");
			while (tokenizer.hasMoreTokens()) {
				if (++count == 1) {
					title = tokenizer.nextToken();
				}
				if (count == 2) {
					kString = tokenizer.nextToken();
					break;
				}
			}
		} catch (Exception e) {
			
		}
		return AnchorToolApplication.getAnchorInfo();
		
	}
}
