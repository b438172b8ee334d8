/*
 * Helpers shared by the live-screen tests, built on Stage. They log in as the anchor and open the
 * start or streaming screen from the intents the app fires. They also wait while advancing the
 * main looper and speak the chat server's framed protocol over raw sockets. up() tees System.out
 * into a buffer so logged() can search what the current test printed. clear() restores the console
 * and resets the static chat list and StartLiveActivity's waiting flag, so tests do not see each
 * other's state.
 */
package com.ralvalor.anchortooldemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.example.anchortooldemo.R;

/** Test support for the live jobs: the anchor's start screen, camera live, chat frames. */
final class LiveStage {
	/**
	 * Captured at class load so the real console can always be restored; out holds everything
	 * printed since the last clear.
	 */
	private static final PrintStream console = System.out;
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Stage.up, static app state cleared, and the console (where the stand-ins log) kept for logged(). */
	static void up() throws Exception {
		Stage.up();
		clear();
		// Each chunk goes to both the console and the buffer. write is synchronized so chunks from
		// app threads don't interleave in the buffer, and the single-byte write routes through it.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				out.write(b, off, len);
			}

			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}
		}, true));
	}

	static void down() {
		clear();
		Stage.down();
	}

	/**
	 * Runs both before and after each test, so no test starts with the previous test's output,
	 * chat rows or waiting flag.
	 */
	private static void clear() {
		System.setOut(console);
		out.reset();
		new ListAdapter(RuntimeEnvironment.getApplication()).clearList();
		StartLiveActivity.mWaitServerResponding = false;
	}

	static boolean logged(String text) {
		return out.toString(StandardCharsets.UTF_8).contains(text);
	}

	/** Logs in as the anchor through LoginActivity and opens the StartLiveActivity it starts. */
	static StartLiveActivity anchor() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		// Nulling anchorInfo first means the wait below can only be satisfied by info this login
		// fetches.
		AnchorToolApplication.anchorInfo = null;
		Stage.login(login, "anchor", "anchor123");
		Intent next = Stage.started(login);
		// The uid check waits until the fetched anchor info is filled in, not just created.
		Stage.await(() -> AnchorToolApplication.getAnchorInfo() != null && AnchorToolApplication.getAnchorInfo().uid != 0);
		// The start screen is built from the intent LoginActivity fired, because Robolectric only
		// records started activities.
		return Robolectric.buildActivity(StartLiveActivity.class, next).setup().get();
	}

	/** Goes live by camera and opens the streaming screen. */
	static LiveStreamingActivity camera(StartLiveActivity start) {
		start.findViewById(R.id.start_live).performClick();
		Intent next = Stage.started(start);
		return Robolectric.buildActivity(LiveStreamingActivity.class, next).setup().get();
	}

	/** Like Stage.await, also letting delayed main-looper work (e.g. 50 ms posts) run. */
	static void await(BooleanSupplier condition) {
		Stage.await(() -> {
			// Each poll advances the main looper by 30 ms, so delayed posts run while the
			// condition is retried.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			return condition.getAsBoolean();
		});
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** A chat-room member joined to the room through a raw socket. */
	static Socket member(String room) throws Exception {
		Socket s = new Socket("127.0.0.1", Stage.chat.port());
		byte[] body = new JSONObject().put("cmdid", "loginreq").put("roomid", room).put("token", "t").toString()
				.getBytes(StandardCharsets.UTF_8);
		s.getOutputStream().write(frame(body));
		return s;
	}

	static byte[] frame(byte[] body) {
		// Each frame is a 12-byte little-endian header followed by the JSON body. The header holds
		// two fixed bytes, an int 0, the body length at offset 6, then a 2-byte value. A 20-byte
		// body gives a 32-byte frame.
		ByteBuffer f = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		f.put((byte) 0xCC).put((byte) 0xBB).putInt(0).putInt(body.length).putShort((short) 10000).put(body);
		return f.array();
	}

	/** The next frame's JSON read from a socket. */
	static JSONObject read(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[12];
		in.readFully(head);
		// The length is read at offset 6, matching frame(), and the body is then read in full.
		byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(6)];
		in.readFully(body);
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	/** The JSON of the next frame the chat stand-in receives with this cmdid. */
	static JSONObject received(String cmdid) throws Exception {
		// Polls for up to 10 seconds. Frames with other cmdids are consumed and discarded, so a
		// later call cannot find them.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String s = Stage.chat.received.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (s != null && new JSONObject(s).optString("cmdid").equals(cmdid)) {
				return new JSONObject(s);
			}
		}
		throw new IOException("no " + cmdid);
	}
}
