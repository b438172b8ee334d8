// Stand-in for the Ralvalor site: its API (sign-in, captcha, SMS, apply, live, records), uploads and the update check.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs an HTTP API on the loopback address: users, gift and bean records and release entries come
 * from JSON files in the data directory, while sessions, captchas, SMS codes, uploads and live
 * keys exist only in memory. Every request goes through handle, which is synchronized, so the
 * shared maps need no other locking: params merges query and form fields (or keeps a non-form body
 * raw under _body), route picks a handler, and the result becomes a response, with null turning
 * into 404 and an exception into 500. Apart from the captcha, login, image, upload, file and
 * release paths, every handler requires a sid that login stored in tokens. Captcha and SMS codes
 * are printed and also returned by captchaAnswer, lastCaptchaAnswer and smsCode, so a caller can
 * finish sign-in, binding and application flows without reading the image or a phone.
 */
public class SiteServer {
	private static final String FONT = "0E11131519110E040C040404040E0E11010204081F1F02040201110E02060A121F0202"
			+ "1F101E0101110E0608101E11110E1F0102040808080E11110E11110E0E11110F01020C";
	private static final String JSON = "application/json; charset=utf-8";

	private record Rec(int uid, int daysAgo, String time, JSONObject f) {}
	private record Upload(int uid, byte[] data) {}
	private record Resp(int status, String type, byte[] body) {}
	private interface Call { Object call(JSONObject user, Map<String, String> p) throws Exception; }

	private final HttpServer http;
	private final int chatPort, rtmpPort;
	private final Path dataDir;
	private final Random rnd = new SecureRandom();
	private final List<JSONObject> users = new ArrayList<>();
	private final List<JSONObject> applications = new ArrayList<>();
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final Map<String, String> captchas = new HashMap<>(), sms = new HashMap<>(), live = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final List<Rec> gifts, beans;
	private final JSONObject releases;
	private String lastCaptcha;

	private SiteServer(int port, int chatPort, int rtmpPort, Path dataDir) throws Exception {
		this.chatPort = chatPort;
		this.rtmpPort = rtmpPort;
		this.dataDir = dataDir;
		JSONArray u = new JSONArray(Files.readString(dataDir.resolve("users.json")));
		for (int i = 0; i < u.length(); i++) users.add(u.getJSONObject(i));
		gifts = records("gifts.json", false);
		beans = records("beans.json", true);
		releases = new JSONObject(Files.readString(dataDir.resolve("release.json")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static SiteServer start(int port, int chatPort, int rtmpPort, Path dataDir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		return new SiteServer(port, chatPort, rtmpPort, dataDir);
	}

	public static void main(String[] args) throws Exception {
		SiteServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Path.of(args.length > 3 ? args[3] : "stubs/data"));
		System.out.println("site stand-in on " + s.base());
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	public synchronized String captchaAnswer(String key) { return captchas.get(key); }

	public synchronized String lastCaptchaAnswer() { return lastCaptcha; }

	public synchronized String smsCode(String mobile) { return sms.get(mobile); }

	public synchronized List<JSONObject> applications() { return new ArrayList<>(applications); }

	private String base() { return "http://127.0.0.1:" + port() + "/"; }

	/** Day-offset records from a seed list cycled over "days" days, "perDay" a day, newest first. */
	private List<Rec> records(String file, boolean bean) throws Exception {
		JSONObject g = new JSONObject(Files.readString(dataDir.resolve(file)));
		JSONArray seed = g.getJSONArray("seed");
		int per = g.getInt("perDay"), n = 0, after = g.optInt("balance");
		List<Rec> out = new ArrayList<>();
		for (int d = g.getInt("days") - 1; d >= 0; d--) {
			for (int i = 0; i < per; i++, n++) {
				JSONObject f = new JSONObject(seed.getJSONObject(n % seed.length()).toString());
				if (bean) {
					after += f.getInt("action") == 1 ? f.getInt("count") : -f.getInt("count");
					f.put("after", after).put("orderid", String.format("RV%08d", n + 1));
				}
				out.add(new Rec(g.getInt("uid"), d, String.format("%02d:%02d:%02d", i * 24 / per, (i * 17 + d * 7) % 60,
						(i * 29 + d * 13) % 60), f));
			}
		}
		Collections.reverse(out);
		return out;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), note;
		Object o;
		try {
			o = route(m, path, params(ex));
		} catch (Exception e) {
			e.printStackTrace();
			o = new Resp(500, JSON, r(500, "服务器错误", null).toString().getBytes(UTF_8));
		}
		if (o == null) o = new Resp(404, JSON, "{\"code\":404,\"message\":\"not found\"}".getBytes(UTF_8));
		if (o instanceof byte[] b) {
			String t = URLConnection.guessContentTypeFromName(path);
			o = new Resp(200, t == null ? "application/octet-stream" : t, b);
		}
		if (o instanceof JSONObject j) {
			note = j.has("code") ? j.optInt("code") + " " + j.optString("message") : "200";
			o = new Resp(200, JSON, j.toString().getBytes(UTF_8));
		} else {
			note = "HTTP " + ((Resp) o).status + " (" + ((Resp) o).body.length + " bytes)";
		}
		Resp rs = (Resp) o;
		System.out.println("site " + m + " " + path + " -> " + note);
		ex.getResponseHeaders().set("Content-Type", rs.type);
		ex.sendResponseHeaders(rs.status, rs.body.length);
		ex.getResponseBody().write(rs.body);
		ex.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
		byte[] body = ex.getRequestBody().readAllBytes();
		form(ex.getRequestURI().getRawQuery(), p);
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			form(new String(body, UTF_8), p);
		} else {
			p.put("_ctype", ct);
			p.put("_body", new String(body, ISO_8859_1));
		}
		return p;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static JSONObject r(int code, String message, Object data) {
		try {
			return new JSONObject().put("code", code).put("message", message).put("data", data == null ? JSONObject.NULL : data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private Object route(String m, String path, Map<String, String> p) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (m.equals("GET") && path.startsWith("/captcha/") && name.endsWith(".png")) {
			String code = captchas.get(name.substring(0, name.length() - 4));
			return code == null ? null : png(code);
		}
		if (m.equals("GET") && path.startsWith("/uploads/")) {
			Upload u = uploads.get(name);
			return u == null ? null : u.data;
		}
		if (m.equals("GET") && path.startsWith("/files/") && name.matches("[\\w.-]+")) {
			Path f = dataDir.resolve("files").resolve(name);
			return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
		}
		if (m.equals("GET") && path.startsWith("/apps/latest/")) return release(name, p);
		String k = m + " " + path;
		if (k.equals("GET /api/auth/user.captcha")) return newCaptcha();
		if (k.equals("POST /api/auth/user.login")) return login(p);
		Call c = switch (k) {
			case "GET /api/user/user.info" -> (u, q) -> r(0, "ok", userData(u));
			case "POST /api/user/user.bind_mobile" -> this::bind;
			case "POST /api/user/user.check_mobile" -> this::checkMobile;
			case "POST /api/anchor/anchor.upload" -> this::upload;
			case "POST /api/anchor/anchor.apply" -> this::apply;
			case "GET /api/anchor/live_user.startlive" -> this::startLive;
			case "GET /api/anchor/live_user.stoplive" -> this::stopLive;
			case "POST /api/anchor/live_user.editinfo" -> this::editInfo;
			case "GET /api/user/log.giftget" -> (u, q) -> logs(gifts, u, q);
			case "GET /api/user/log.bean" -> (u, q) -> logs(beans, u, q);
			default -> m.equals("GET") && path.matches("/api/static/live\\.roomid/\\d+\\.json")
					? (u, q) -> room(name.substring(0, name.length() - 5)) : null;
		};
		if (c == null) return null;
		JSONObject u = tokens.get(p.getOrDefault("sid", ""));
		return u == null ? r(1003, "登录已过期，请重新登录", null) : c.call(u, p);
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
		return sb.toString();
	}

	private JSONObject newCaptcha() throws Exception {
		String key = hex(8), code = String.format("%04d", rnd.nextInt(10000));
		captchas.put(key, code);
		lastCaptcha = code;
		System.out.println("captcha " + key + " = " + code);
		return r(0, "ok", new JSONObject().put("captchaKey", key).put("img", base() + "captcha/" + key + ".png"));
	}

	/** The code's digits from the 5x7 FONT, each dot a 5x5 block, with a little noise. */
	private byte[] png(String code) throws IOException {
		int s = 5, w = 16 + code.length() * 7 * s, h = 7 * s + 22;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0xF2F5F8));
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < 150; i++) im.setRGB(rnd.nextInt(w), rnd.nextInt(h), 0xA0A8B0);
		for (int c = 0; c < code.length(); c++) {
			int digit = code.charAt(c) - '0', x0 = 8 + c * 7 * s + s, y0 = 6 + rnd.nextInt(10);
			g.setColor(new Color(rnd.nextInt(80), rnd.nextInt(80), 60 + rnd.nextInt(120)));
			for (int row = 0; row < 7; row++) {
				int bits = Integer.parseInt(FONT.substring(digit * 14 + row * 2, digit * 14 + row * 2 + 2), 16);
				for (int col = 0; col < 5; col++) if ((bits >> (4 - col) & 1) != 0) g.fillRect(x0 + col * s, y0 + row * s, s, s);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	private boolean captchaOk(Map<String, String> p) {
		String answer = captchas.remove(p.getOrDefault("captchaKey", ""));
		return answer != null && answer.equals(p.getOrDefault("captcha", "").trim());
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		if (!p.getOrDefault("captchaKey", "").isEmpty() && !captchaOk(p)) return r(1002, "验证码错误", null);
		for (JSONObject u : users) {
			if (u.getString("account").equals(p.get("account")) && u.getString("password").equals(p.get("password"))) {
				String token = hex(16);
				tokens.put(token, u);
				return r(0, "登录成功", userData(u).put("token", token));
			}
		}
		return r(1001, "账号或密码错误", null);
	}

	private static JSONObject userData(JSONObject u) throws Exception {
		String room = u.optString("roomId");
		return new JSONObject().put("uid", u.getInt("uid")).put("nickname", u.getString("nickname"))
				.put("isAnchor", !room.isEmpty()).put("roomId", room).put("bindMobile", u.optString("bindMobile"));
	}

	private JSONObject text(String mobile) {
		String code = String.format("%06d", rnd.nextInt(1000000));
		sms.put(mobile, code);
		System.out.println("sms to " + mobile + " : " + code);
		return r(0, "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7), null);
	}

	private Object bind(JSONObject u, Map<String, String> p) throws Exception {
		String mobile = p.getOrDefault("mobile", "").trim();
		if (!mobile.matches("1\\d{10}")) return r(3, "请输入正确的手机号", null);
		for (JSONObject o : users) {
			if (o != u && mobile.equals(o.optString("bindMobile"))) return r(4, "该手机号已绑定其他账号", null);
		}
		if (!p.containsKey("code")) return text(mobile);
		if (!captchaOk(p)) return r(2, "图片验证码错误", null);
		if (!p.get("code").trim().equals(sms.get(mobile))) return r(1, "短信验证码错误", null);
		sms.remove(mobile);
		u.put("bindMobile", mobile);
		return r(0, "绑定成功", null);
	}

	private Object checkMobile(JSONObject u, Map<String, String> p) {
		String mobile = u.optString("bindMobile");
		if (mobile.isEmpty()) return r(2, "您还未绑定手机", null);
		if (!p.containsKey("code")) return text(mobile);
		if (!p.get("code").trim().equals(sms.get(mobile))) return r(1, "验证码错误", null);
		sms.remove(mobile);
		return r(0, "验证成功", null);
	}

	private Object upload(JSONObject u, Map<String, String> p) throws Exception {
		String ct = p.getOrDefault("_ctype", "");
		int b = ct.indexOf("boundary=");
		if (b < 0) return r(1, "请选择要上传的文件", null);
		String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
		for (String part : p.get("_body").split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
			Matcher fm = Pattern.compile("filename=\"[^\"]*\\.(\\w+)\"").matcher(part.substring(0, h));
			String ext = fm.find() ? fm.group(1).toLowerCase() : "";
			if (!ext.matches("jpg|jpeg|png|gif|bmp")) return r(2, "图片格式不支持", null);
			byte[] data = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
			if (data.length == 0) return r(1, "请选择要上传的文件", null);
			String name = hex(8) + "." + ext;
			uploads.put(name, new Upload(u.getInt("uid"), data));
			return r(0, "上传成功", new JSONObject().put("file", base() + "uploads/" + name));
		}
		return r(1, "请选择要上传的文件", null);
	}

	private Object apply(JSONObject u, Map<String, String> p) throws Exception {
		if (!u.optString("roomId").isEmpty()) return r(3, "您已经是主播", null);
		String[][] fields = {{"realname", "真实姓名"}, {"gender", "性别"}, {"isAbroad", "是否境外"}, {"qq", "QQ"},
				{"gameId", "直播分类"}, {"idcardNum", "身份证号"}, {"idcardFront", "身份证正面照"}, {"idcardBack", "身份证背面照"}};
		JSONObject a = new JSONObject().put("uid", u.getInt("uid"));
		for (String[] f : fields) {
			String v = p.getOrDefault(f[0], "").trim();
			if (v.isEmpty()) return r(1, f[1] + "不能为空", null);
			a.put(f[0], v);
		}
		int gameId = num(p.get("gameId"), 0), gender = num(p.get("gender"), 0), abroad = num(p.get("isAbroad"), -1);
		if (gameId <= 0 || gender < 1 || gender > 2 || abroad < 0 || abroad > 1) return r(1, "参数错误", null);
		for (String f : new String[] {"idcardFront", "idcardBack"}) {
			String url = p.get(f).trim();
			Upload up = url.startsWith(base() + "uploads/") ? uploads.get(url.substring(url.lastIndexOf('/') + 1)) : null;
			if (up == null || up.uid != u.getInt("uid")) return r(2, "身份证照片无效，请重新上传", null);
		}
		int room = 1000;
		for (JSONObject o : users) room = Math.max(room, num(o.optString("roomId"), 0));
		room++;
		applications.add(a);
		u.put("roomId", String.valueOf(room)).put("gameId", gameId).put("fansTitle", u.getString("nickname") + "的粉丝")
				.put("title", u.getString("nickname") + "的直播间");
		return r(0, "申请成功", new JSONObject().put("roomId", String.valueOf(room)));
	}

	private Object room(String roomId) throws Exception {
		for (JSONObject o : users) {
			if (!roomId.equals(o.optString("roomId"))) continue;
			String servers = new JSONObject().put("list", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1")
					.put("port", chatPort).put("chatroom_id", Integer.parseInt(roomId)))).toString();
			return r(0, "ok", new JSONObject().put("gameId", o.getInt("gameId")).put("fansTitle", o.getString("fansTitle"))
					.put("url", "/" + roomId).put("flashvars", new JSONObject()
							.put("Servers", Base64.getEncoder().encodeToString(servers.getBytes(UTF_8)))));
		}
		return r(1, "房间不存在", null);
	}

	private Object startLive(JSONObject u, Map<String, String> p) throws Exception {
		String room = u.optString("roomId");
		if (room.isEmpty()) return r(1, "您还不是主播，请先申请", null);
		String key = hex(8);
		live.put(room, key);
		return r(0, "开始直播", new JSONObject().put("publishUrl", "live-" + room)
				.put("rtmpUrl", "rtmp://127.0.0.1:" + rtmpPort + "/live").put("videoId", "room" + room + "?" + key));
	}

	private Object stopLive(JSONObject u, Map<String, String> p) {
		String room = u.optString("roomId");
		if (room.isEmpty()) return r(1, "您还不是主播，请先申请", null);
		return live.remove(room) != null ? r(0, "直播已结束", null) : r(2, "当前没有在直播", null);
	}

	private Object editInfo(JSONObject u, Map<String, String> p) throws Exception {
		if (u.optString("roomId").isEmpty()) return r(1, "您还不是主播，请先申请", null);
		String title = p.getOrDefault("title", "").trim();
		if (title.isEmpty()) return r(2, "标题不能为空", null);
		u.put("title", title);
		int gameId = num(p.get("gameId"), 0);
		if (gameId > 0) u.put("gameId", gameId);
		return r(0, "修改成功", null);
	}

	private Object logs(List<Rec> recs, JSONObject u, Map<String, String> p) throws Exception {
		LocalDate from, to, today = LocalDate.now();
		try {
			from = LocalDate.parse(p.get("stime"));
			to = LocalDate.parse(p.get("etime"));
		} catch (Exception e) {
			return r(1, "日期格式错误", null);
		}
		int start = num(p.get("start"), 0), nums = num(p.get("nums"), 20), cnt = 0, uid = u.getInt("uid");
		JSONArray out = new JSONArray();
		for (Rec x : recs) {
			LocalDate d = today.minusDays(x.daysAgo);
			if (x.uid != uid || d.isBefore(from) || d.isAfter(to)) continue;
			if (cnt >= start && cnt < start + nums) out.put(new JSONObject(x.f.toString()).put("dateline", d + " " + x.time));
			cnt++;
		}
		return r(0, "ok", new JSONObject().put("cnt", cnt).put("logs", out));
	}

	private Object release(String appId, Map<String, String> p) throws Exception {
		if (p.getOrDefault("api_token", "").isEmpty()) {
			return new Resp(401, JSON, "{\"message\":\"api_token required\"}".getBytes(UTF_8));
		}
		JSONObject rel = releases.optJSONObject(appId);
		if (rel == null) return null;
		rel = new JSONObject(rel.toString());
		if (!rel.getString("updateUrl").startsWith("http")) rel.put("updateUrl", base() + rel.getString("updateUrl"));
		return rel;
	}
}
