// Stand-in for the site's chat-room server (the one ChatServer joins): frames 0xCC 0xBB, int 0,
// int length, short 10000 (little-endian) + UTF-8 JSON. Console lines inject viewer messages.
package standin;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ChatRoomServer {
	public static final String USAGE = "console: chat <roomid> <uid> <name> <text...> | "
			+ "gift <roomid> <uid> <name> <count> <type 1|2> <iconUrl> <giftName...>";
	/** JSON text of every frame received, in order (a loginreq is queued once its member joined). */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final ServerSocket server;
	private final Map<String, List<Member>> rooms = new HashMap<>();
	private final Set<Integer> blocked = new HashSet<>();
	private final Set<Integer> admins = new HashSet<>();
	private int nextUid = 1000;

	private record Member(Socket socket, int uid) {}

	public ChatRoomServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "chatroom-accept");
		t.setDaemon(true);
		t.start();
	}

	public static ChatRoomServer start(int port) throws IOException {
		return new ChatRoomServer(port);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		synchronized (this) {
			for (List<Member> room : rooms.values())
				for (Member m : room)
					try {
						m.socket.close();
					} catch (IOException ignored) {
					}
			rooms.clear();
		}
	}

	/** One console line; see USAGE. */
	public synchronized void command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			JSONObject msg;
			int uid = Integer.parseInt(w[2]);
			if (w[0].equals("chat") && w.length >= 5) {
				msg = viewer(uid, "cmdid", "chatmessage", "fromname", w[3], "fromuid", uid,
						"content", String.join(" ", List.of(w).subList(4, w.length)));
			} else if (w[0].equals("gift") && w.length >= 8) {
				msg = json("cmdid", "giftsend", "data", viewer(uid, "uid", uid, "nickname", w[3], "count", Integer.parseInt(w[4]),
						"type", Integer.parseInt(w[5]), "icon", w[6], "name", String.join(" ", List.of(w).subList(7, w.length))));
			} else {
				System.out.println(USAGE);
				return;
			}
			if (blocked.contains(uid)) {
				System.out.println("uid " + uid + " is blocked: not sent");
				return;
			}
			List<Member> room = rooms.getOrDefault(w[1], List.of());
			System.out.println("-> room " + w[1] + " (" + room.size() + " members): " + msg);
			for (Member m : room)
				send(m, msg);
		} catch (RuntimeException e) {
			System.out.println(USAGE);
		}
	}

	private JSONObject viewer(int uid, Object... kv) {
		List<Object> all = new ArrayList<>(List.of(kv));
		all.addAll(List.of("level", 1, "permission", admins.contains(uid) ? 20 : 0, "pos", 0, "slevel", 0,
				"vlevel", 0, "ip", "127.0.0.1"));
		return json(all.toArray());
	}

	private static JSONObject json(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return new JSONObject(m);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "chatroom-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		Member me = null;
		String roomId = null;
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[12];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				if (head[0] != (byte) 0xCC || head[1] != (byte) 0xBB || h.getShort(10) != 10000) {
					System.out.println("<- bad frame header, closing");
					return;
				}
				byte[] body = new byte[h.getInt(6)];
				in.readFully(body);
				String text = new String(body, StandardCharsets.UTF_8);
				System.out.println("<- " + text);
				JSONObject o = new JSONObject(text);
				synchronized (this) {
					switch (o.optString("cmdid")) {
					case "loginreq" -> {
						if (me == null) {
							me = new Member(s, nextUid++);
							roomId = o.optString("roomid");
							send(me, json("cmdid", "loginresp", "code", 0, "data", json("uid", me.uid, "gid", 1,
									"sid", "s" + me.uid, "timestamp", System.currentTimeMillis() / 1000,
									"roomdata", json("roomid", roomId))));
							rooms.computeIfAbsent(roomId, k -> new ArrayList<>()).add(me);
							userCount(roomId);
						}
					}
					case "blockuser" -> blocked.add(o.optInt("uid"));
					case "setadminreqbyuid" -> admins.add(o.optInt("uid"));
					default -> {
					}
					}
				}
				received.add(text);
			}
		} catch (Exception e) {
			// closed or bad JSON: leave the room
		} finally {
			if (me != null) {
				synchronized (this) {
					List<Member> room = rooms.get(roomId);
					if (room != null && room.remove(me))
						userCount(roomId);
				}
			}
		}
	}

	private void userCount(String roomId) {
		List<Member> room = rooms.get(roomId);
		JSONObject c = json("cmdid", "usercount", "count", room.size());
		for (Member m : room)
			send(m, c);
	}

	private static void send(Member m, JSONObject json) {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer f = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		f.put((byte) 0xCC).put((byte) 0xBB).putInt(0).putInt(body.length).putShort((short) 10000).put(body);
		try {
			OutputStream out = m.socket.getOutputStream();
			synchronized (out) {
				out.write(f.array());
				out.flush();
			}
		} catch (IOException ignored) {
		}
	}

	public static void main(String[] args) throws IOException {
		ChatRoomServer s = start(Integer.parseInt(args[0]));
		System.out.println("chat room stand-in on 127.0.0.1:" + s.port() + "; " + USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isBlank())
				s.command(line);
		try {
			Thread.currentThread().join();
		} catch (InterruptedException ignored) {
		}
	}
}
