// Stand-in for the phone: an Android device and its system UI (launcher, activity stack, services, gallery,
// screen-capture consent, installer), played on Robolectric. Reads commands on standard input (README "Start").
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.compat.Compatibility;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralvalor.anchortooldemo.AnchorToolApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	private record Entry(ActivityController<?> c, Activity from, Intent intent, int code) {}
	private record Ask(Activity from, Intent intent) {}
	private record Item(View v, String name, String label, String kind) {}

	private Application app;
	private ShadowApplication sapp;
	private final List<Entry> stack = new ArrayList<>();
	private final Set<IBinder> appTokens = new HashSet<>();
	private final Set<View> decors = new HashSet<>();
	private final Set<Activity> movedBack = new HashSet<>();
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	private final Set<ServiceConnection> bound = new HashSet<>();
	private Activity any;
	private Ask pending;
	private boolean home;
	private int toasts, startId;
	private long clock = System.currentTimeMillis();
	private List<String> last = List.of();

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sapp = shadowOf(app);
		System.setProperty("robolectric.bindRealServices", "true");
		if (System.getProperty("ralvalor.api") != null) {
			AnchorToolApplication.RALVALOR_REQUEST_HTTP = System.getProperty("ralvalor.api");
		}
		// the host's part of screen capture: compat change as on a device for targetSdk < 34, an AAC encoder
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
		// This encoder copies every input buffer to the output unchanged, where a real AAC encoder
		// outputs compressed AAC frames.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		Robolectric.buildContentProvider(Gallery.class).create("media");
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = in.readLine()) != null;) lines.add(l);
			} catch (Exception ignored) {
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		boolean echo = System.console() == null;
		System.out.println("phone stand-in: screen | tap ID | tap positive|negative | type ID TEXT | pull ID down|up"
				+ " | drag ID DX DY | back | pick FILE | allow | wait SECONDS | shot FILE | quit");
		launch();
		pump(1000);
		changes(true);
		while (true) {
			String line = lines.poll();
			if (line == null) {
				step();
				Thread.sleep(20);
				continue;
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (echo) System.out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				command(line.split("\\s+", 3));
			} catch (Exception e) {
				System.out.println("! " + (e.getMessage() != null ? e.getMessage() : e));
			}
			pump(300);
			changes(line.equals("screen"));
		}
	}

	private void command(String[] w) throws Exception {
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "screen" -> {
		}
		case "tap" -> {
			if (arg.equals("app_icon") && (home || stack.isEmpty())) {
				toFront();
			} else {
				touch(find(arg));
			}
		}
		case "type" -> type(find(arg), w.length > 2 ? w[2] : "");
		case "pull" -> pull(find(arg), w[2].equals("down"));
		case "drag" -> {
			String[] d = w[2].split("\\s+");
			drag(find(arg), Integer.parseInt(d[0]), Integer.parseInt(d[1]));
		}
		case "back" -> back();
		case "pick" -> pick(new File(w.length > 2 ? arg + " " + w[2] : arg).getAbsoluteFile());
		case "allow" -> allow();
		case "wait" -> pump((long) (Double.parseDouble(arg) * 1000));
		case "shot" -> shot(new File(arg));
		default -> throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}

	// ---- the phone's part between commands

	private void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs the main looper for the real time gone by, then plays the system's part. */
	private void step() {
		long now = System.currentTimeMillis();
		try {
			long gone = now - clock;
			clock = now;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, gone)));
			activities();
			services();
		} catch (Throwable e) {
			System.out.println("! app error: " + e);
			e.printStackTrace();
		}
		List<Toast> shown = sapp.getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			say("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		}
	}

	private void activities() {
		List<Object[]> started = new ArrayList<>();
		for (Intent i; (i = sapp.getNextStartedActivity()) != null;) {
			IntentForResult r = shadowOf(any).getNextStartedActivityForResult();
			started.add(0, new Object[] {i, r == null ? -1 : r.requestCode});
		}
		for (Object[] s : started) {
			Intent i = (Intent) s[0];
			int code = (Integer) s[1];
			Activity from = top();
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
				start(from, i, code);
			} else if (Intent.ACTION_VIEW.equals(i.getAction())) {
				// The installer is only announced here; on a device this ACTION_VIEW intent would
				// start an installer activity and pause the app.
				say("system: installer opens " + i.getData() + " (" + i.getType() + ")");
			} else if (code >= 0 && from != null) {
				pending = new Ask(from, i);
				say("system: " + (Intent.ACTION_PICK.equals(i.getAction()) ? "gallery open: answer with pick FILE"
						: "screen-capture consent asked (" + i.getComponent() + "): answer with allow, or back"));
			} else {
				// Any other intent is only reported and the app carries on. On a device a matching
				// activity would start, or startActivity would throw ActivityNotFoundException if
				// none matched.
				say("system: nothing handles " + i);
			}
		}
		for (int k = stack.size() - 1; k >= 0; k--) {
			Entry e = stack.get(k);
			Activity a = e.c.get();
			if (!a.isFinishing()) continue;
			boolean shown = k == stack.size() - 1 && !home;
			stack.remove(k);
			if (shown) e.c.pause();
			if (e.code >= 0 && e.from != null) {
				shadowOf(e.from).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			if (shown && !stack.isEmpty()) topController().restart().resume();
			if (shown) e.c.stop();
			e.c.destroy();
			if (stack.isEmpty()) say("system: the app closed: home screen (tap app_icon to start it)");
		}
		Activity t = top();
		if (t != null && !home && shadowOf(t).isTaskMovedToBack() && movedBack.add(t)) {
			home = true;
			topController().pause().stop();
			say("system: the app went to the back: home screen (tap app_icon to bring it back)");
		}
	}

	private void launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(null, i, -1);
	}

	private void start(Activity from, Intent i, int code) {
		ActivityController<?> prev = home || stack.isEmpty() ? null : topController();
		if (prev != null) prev.pause();
		ActivityController<?> c;
		try {
			c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		stack.add(new Entry(c, from, i, code));
		home = false;
		c.setup();
		any = c.get();
		appTokens.add(any.getActivityToken());
		decors.add(any.getWindow().getDecorView());
		if (prev != null) prev.stop();
	}

	private void toFront() {
		if (stack.isEmpty()) {
			launch();
		} else {
			home = false;
			topController().restart().resume();
		}
	}

	/** Starts started services; bound ones Robolectric binds for real (robolectric.bindRealServices). */
	private void services() throws Exception {
		for (Intent i; (i = sapp.getNextStartedService()) != null;) {
			ServiceConnection conn = null;
			for (ServiceConnection s : new ArrayList<>(sapp.getBoundServiceConnections())) {
				if (conn == null && !bound.contains(s)) conn = s;
			}
			if (conn != null) {
				bound.add(conn);
				continue;
			}
			String cls = i.getComponent().getClassName();
			if (!services.containsKey(cls)) {
				services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create());
			}
			services.get(cls).withIntent(i).startCommand(0, ++startId);
		}
		bound.retainAll(sapp.getBoundServiceConnections());
		for (String cls : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(cls).get()).isStoppedBySelf()) services.remove(cls).destroy();
		}
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
	}

	private ActivityController<?> topController() {
		return stack.get(stack.size() - 1).c;
	}

	// ---- what is on the screen

	/** Windows shown, bottom first: {root view, kind}. */
	private List<Object[]> windows() {
		List<Object[]> out = new ArrayList<>();
		Activity fg = home ? null : top();
		if (fg != null) out.add(new Object[] {fg.getWindow().getDecorView(), "activity " + fg.getClass().getSimpleName()});
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(g, "mViews"));
		List<WindowManager.LayoutParams> params = new ArrayList<>(ReflectionHelpers.<List<WindowManager.LayoutParams>>getField(g, "mParams"));
		for (int k = 0; k < views.size(); k++) {
			View v = views.get(k);
			WindowManager.LayoutParams p = params.get(k);
			if (decors.contains(v) || v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) continue;
			if (p.token != null && appTokens.contains(p.token) && (fg == null || p.token != fg.getActivityToken())) continue;
			String kind = p.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
					? "overlay at " + p.x + "," + p.y + " size " + v.getWidth() + "x" + v.getHeight()
					: p.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW ? "popup" : "dialog";
			out.add(new Object[] {v, kind});
		}
		return out;
	}

	private List<Item> items() {
		List<Item> out = new ArrayList<>();
		for (Object[] w : windows()) {
			out.add(new Item(null, null, null, (String) w[1]));
			walk((View) w[0], out);
		}
		Map<String, Integer> count = new HashMap<>(), seen = new HashMap<>();
		for (Item i : out) if (i.name != null) count.merge(i.name, 1, Integer::sum);
		List<Item> numbered = new ArrayList<>();
		for (Item i : out) {
			String label = i.name;
			if (label != null && count.get(label) > 1) label += "#" + seen.merge(i.name, 1, Integer::sum);
			numbered.add(new Item(i.v, i.name, label, i.kind));
		}
		return numbered;
	}

	private void walk(View v, List<Item> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = name(v);
		if (v.getWidth() > 0 && v.getHeight() > 0 && (name != null || !text(v).isEmpty())) out.add(new Item(v, name, null, null));
		if (v instanceof ViewGroup g) {
			for (int k = 0; k < g.getChildCount(); k++) walk(g.getChildAt(k), out);
		}
	}

	private static String name(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			String n = v.getResources().getResourceEntryName(v.getId());
			if (!v.getResources().getResourcePackageName(v.getId()).equals("android")) return n;
			return switch (n) {
			case "button1" -> "positive";
			case "button2" -> "negative";
			case "button3" -> "neutral";
			case "alertTitle" -> "title";
			case "message" -> "message";
			default -> null;
			};
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(View v) {
		if (!(v instanceof TextView t)) return "";
		if (t.getText().length() > 0) return " \"" + clip(t.getText()) + "\"";
		return t.getHint() != null && t.getHint().length() > 0 ? " hint \"" + clip(t.getHint()) + "\"" : "";
	}

	private static String clip(CharSequence s) {
		String t = s.toString().replace('\n', ' ');
		return t.length() > 60 ? t.substring(0, 57) + "..." : t;
	}

	private List<String> screen() {
		List<String> out = new ArrayList<>();
		if (home || stack.isEmpty()) {
			out.add("home screen");
			out.add("  app_icon \"" + app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + "\"");
		}
		for (Item i : items()) {
			if (i.v == null) {
				out.add(i.kind);
				continue;
			}
			View v = i.v;
			Class<?> c = v.getClass();
			while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
			StringBuilder s = new StringBuilder("  ").append(i.label == null ? "-" : i.label).append(' ')
					.append(c.getSimpleName()).append(text(v));
			if (v instanceof ImageView iv && iv.getDrawable() != null) {
				// A bitmap drawable the app made from an undecodable file has no bitmap, and no shadow to ask.
				boolean empty = iv.getDrawable() instanceof BitmapDrawable b && b.getBitmap() == null;
				int res = empty ? -1 : shadowOf(iv.getDrawable()).getCreatedFromResId();
				s.append(" image ").append(res > 0 ? v.getResources().getResourceEntryName(res) : empty ? "(empty)" : "(loaded)");
			}
			if (v instanceof Checkable ch) s.append(ch.isChecked() ? " [x]" : " [ ]");
			if (!v.isEnabled()) s.append(" disabled");
			View list = v instanceof PullToRefreshBase<?> p ? p.getRefreshableView() : v;
			if (list instanceof AdapterView<?> a) s.append(" items=").append(a.getCount());
			if (v instanceof PullToRefreshBase<?> p && p.isRefreshing()) s.append(" refreshing");
			out.add(s.toString());
		}
		if (pending != null) out.add("system: waiting for " + (Intent.ACTION_PICK.equals(pending.intent.getAction()) ? "pick FILE" : "allow"));
		return out;
	}

	private void changes(boolean full) {
		List<String> now = screen();
		if (full || now.isEmpty() || last.isEmpty() || !now.get(0).equals(last.get(0))) {
			now.forEach(System.out::println);
		} else if (now.equals(last)) {
			System.out.println("(no change on screen)");
		} else {
			List<String> gone = new ArrayList<>(last), added = new ArrayList<>(now);
			for (String l : now) gone.remove(l);
			for (String l : last) added.remove(l);
			gone.forEach(l -> System.out.println("- " + l.trim()));
			added.forEach(l -> System.out.println("+ " + l.trim()));
		}
		last = now;
	}

	private static void say(String s) {
		System.out.println(s);
	}

	private View find(String spec) {
		String[] p = spec.split("#");
		int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
		for (Item i : items()) {
			if (p[0].equals(i.name) && --n == 0) return i.v;
		}
		throw new IllegalArgumentException("no shown view " + spec);
	}

	// ---- input

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Types as a keyboard would: clears, then inserts character by character at the cursor. */
	private static void type(View v, String text) {
		TextView t = (TextView) v;
		t.requestFocus();
		t.setText("");
		if (t.getEditableText() == null) {
			t.setText(text);
			return;
		}
		for (int k = 0; k < text.length(); k = text.offsetByCodePoints(k, 1)) {
			android.text.Editable e = t.getEditableText();
			int at = Math.max(0, android.text.Selection.getSelectionEnd(e));
			e.insert(at, text.substring(k, text.offsetByCodePoints(k, 1)));
		}
	}

	/** A pull released past the threshold: the list refreshes from the start (down) or the end (up). */
	private static void pull(View v, boolean down) throws Exception {
		while (!(v instanceof PullToRefreshBase)) v = (View) v.getParent();
		PullToRefreshBase<?> p = (PullToRefreshBase<?>) v;
		if (p.isRefreshing()) throw new IllegalStateException("already refreshing");
		ReflectionHelpers.setField(PullToRefreshBase.class, p, "mCurrentMode",
				down ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.PULL_FROM_END);
		Method set = PullToRefreshBase.class.getDeclaredMethod("setState", PullToRefreshBase.State.class, boolean[].class);
		set.setAccessible(true);
		set.invoke(p, PullToRefreshBase.State.REFRESHING, new boolean[] {true});
		Object l2 = ReflectionHelpers.getField(p, "mOnRefreshListener2");
		Object l1 = ReflectionHelpers.getField(p, "mOnRefreshListener");
		if (l1 != null) {
			((PullToRefreshBase.OnRefreshListener) l1).onRefresh(p);
		} else if (down) {
			((PullToRefreshBase.OnRefreshListener2) l2).onPullDownToRefresh(p);
		} else {
			((PullToRefreshBase.OnRefreshListener2) l2).onPullUpToRefresh(p);
		}
	}

	/** A finger put on the view, moved by dx, dy in steps and lifted; sent to its window. */
	private static void drag(View v, int dx, int dy) {
		View root = v.getRootView();
		int[] at = new int[2], r = new int[2];
		v.getLocationInWindow(at);
		root.getLocationInWindow(r);
		float x = at[0] - r[0] + v.getWidth() / 2f, y = at[1] - r[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 5; k++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x + dx * k / 5f, y + dy * k / 5f, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** The back key, to the top window that takes keys; a pending system request is cancelled. */
	private void back() {
		if (pending != null) {
			Ask a = pending;
			pending = null;
			shadowOf(a.from).receiveResult(a.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		List<Object[]> ws = windows();
		for (int k = ws.size() - 1; k >= 0; k--) {
			View root = (View) ws.get(k)[0];
			if (root.getLayoutParams() instanceof WindowManager.LayoutParams p
					&& (p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		// On the home screen the back key is an error here, while on a device it does nothing.
		throw new IllegalStateException("home screen: nothing takes the back key");
	}

	private Ask answer(boolean pick) {
		Ask a = pending;
		if (a == null || pick != Intent.ACTION_PICK.equals(a.intent.getAction())) {
			throw new IllegalStateException("nothing asks for " + (pick ? "a picture" : "consent"));
		}
		pending = null;
		return a;
	}

	/** The gallery's answer: a content Uri of the media provider whose DATA column is the file's path. */
	private void pick(File f) {
		if (!f.isFile()) throw new IllegalArgumentException("no file " + f);
		Ask a = answer(true);
		shadowOf(a.from).receiveResult(a.intent, Activity.RESULT_OK, new Intent().setData(Gallery.add(f.getPath())));
	}

	/** The system UI's answer to screen-capture consent: a media projection token under its extra. */
	private void allow() throws Exception {
		Ask a = answer(false);
		Class<?> type = Class.forName("android.media.projection.IMediaProjection");
		Binder token = new Binder();
		Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> switch (m.getName()) {
		case "asBinder" -> token;
		case "hashCode" -> System.identityHashCode(self);
		case "equals" -> self == args[0];
		case "toString" -> "IMediaProjection";
		default -> m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0
				: m.getReturnType() == long.class ? (Object) 0L : null;
		});
		token.attachInterface((IInterface) projection, type.getName());
		Bundle extras = new Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
		shadowOf(a.from).receiveResult(a.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
	}

	private void shot(File f) throws Exception {
		Activity a = home ? null : top();
		if (a == null) throw new IllegalStateException("no activity in front");
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("wrote " + f.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
	}

	/** The gallery's content provider (authority "media"): picked files by number. */
	public static class Gallery extends ContentProvider {
		static final List<String> files = new ArrayList<>();

		/** Puts a picture in the gallery; its Uri is what a pick answers. */
		public static Uri add(String path) {
			files.add(path);
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(files.size())).build();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the projection, selection, arguments and sort order and always returns one
			// row with only the DATA column, while MediaStore returns the requested columns of the
			// matching rows.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// An id that add never returned throws here, where MediaStore gives an empty cursor
			// for a row that does not exist.
			c.addRow(new Object[] {files.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores nothing and returns null, unlike MediaStore, which adds a row and returns its
			// Uri.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Removes nothing and reports 0 rows, where MediaStore deletes the matching rows and
			// returns how many.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Changes nothing and reports 0 rows, where MediaStore updates the matching rows and
			// returns how many.
			return 0;
		}
	}
}
