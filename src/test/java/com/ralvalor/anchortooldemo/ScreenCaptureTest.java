/*
 * Runs the screen-capture live flow end to end under Robolectric against a real nginx process, so
 * a publish by the app shows up in nginx's own log. setUp starts nginx from a config template on a
 * free port, moves the site server and the app's HTTP settings to match, and installs a counting
 * AAC encoder. tearDown removes those registrations, stops nginx and deletes its directory. Each
 * test drives StartLiveActivity through its buttons and answers the consent request with the token
 * from consentToken. It checks the recorder and the floating chat bar overlay by reading private
 * fields, and follows background work through the nginx log buffer, the frame counter and
 * LiveStage conditions.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.ralvalor.anchortooldemo.floatingbar.FloatingChatBarService;
import com.ralvalor.anchortooldemo.screenrecorder.ScreenRecorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
	/**
	 * Temporary prefix directory for nginx, holding the generated nginx.conf and the logs folder;
	 * setUp creates it and tearDown deletes it with everything inside.
	 */
	private Path dir;
	private Process nginx;
	/**
	 * A StringBuffer because the drain thread appends to it while the test thread searches it with
	 * indexOf inside wait conditions.
	 */
	private final StringBuffer nginxLog = new StringBuffer();
	/**
	 * Incremented once per call of the fake AAC encoder, so a count above 10 shows the recorder's
	 * audio is reaching the codec.
	 */
	private final AtomicInteger audioFrames = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		LiveStage.up();
		int port;
		// Binding to port 0 makes the OS pick a free port; the socket is closed at once so nginx
		// can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		dir = Files.createTempDirectory("rtmp");
		Files.createDirectories(dir.resolve("logs"));
		// Fills the template's RTMP_PORT placeholder with the chosen port; the template path is
		// relative to the working directory.
		Files.writeString(dir.resolve("nginx.conf"),
				Files.readString(Path.of("stubs/nginx/nginx.conf")).replace("RTMP_PORT", String.valueOf(port)));
		// -p makes nginx resolve its relative paths inside the temp directory, and -e stderr sends
		// its error log to the process output. redirectErrorStream merges that with stdout, so one
		// drain thread reads everything.
		nginx = new ProcessBuilder("nginx", "-p", dir.toString(), "-e", "stderr", "-c", dir.resolve("nginx.conf").toString())
				.redirectErrorStream(true).start();
		// Keeps copying nginx's output into nginxLog, since an unread pipe could fill and block
		// nginx; the IOException once the process is destroyed just ends the loop.
		Thread drain = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(nginx.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					nginxLog.append(line).append('\n');
				}
			} catch (IOException closed) {
			}
		});
		// Daemon, so a reader still blocked on the stream never keeps the JVM alive.
		drain.setDaemon(true);
		drain.start();
		// Replaces the server held in Stage.site with one on a new free port that gets the nginx
		// port where Stage.up passes 1935, so publishing can reach this nginx.
		Stage.site.stop();
		Stage.site = SiteServer.start(0, Stage.chat.port(), port, Path.of("stubs/data"));
		// The old server is stopped, so the app's base URL, the fir.server property and the proxy
		// port must all move to the new server's port.
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = "http://127.0.0.1:" + Stage.site.port() + "/";
		System.setProperty("fir.server", AnchorToolApplication.RALVALOR_REQUEST_HTTP);
		System.setProperty("http.proxyPort", String.valueOf(Stage.site.port()));
		// Disables compat change 269849258 for the test, the same override Phone.run applies for
		// screen capture; tearDown clears it.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
		// Registers an audio/mp4a-latm encoder whose callback copies at most 256 bytes of input to
		// the output (256 of a 1024-byte buffer, say) and counts one frame per call.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
			byte[] aac = new byte[Math.min(in.remaining(), 256)];
			in.get(aac);
			out.put(aac);
			audioFrames.incrementAndGet();
		}));
	}

	@After
	public void tearDown() throws Exception {
		// Compat overrides and shadow codecs are process-wide, so they are removed before the next
		// test registers them again.
		Compatibility.clearOverrides();
		ShadowMediaCodec.clearCodecs();
		// waitFor makes sure nginx has exited before its directory is deleted.
		nginx.destroy();
		nginx.waitFor();
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts each path's children before the path itself (dir/logs/x, then
			// dir/logs, then dir), so directories are empty when deleted.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		LiveStage.down();
	}

	@Test
	public void screenLiveWithFloatingChatBarPublishesToRtmp() throws Exception {
		// Creating the service attaches its overlay. Registering its binder below makes the app's
		// bindService calls connect to this same instance.
		ServiceController<FloatingChatBarService> bar = Robolectric.buildService(FloatingChatBarService.class).create();
		FloatingChatBarService service = bar.get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), FloatingChatBarService.class), service.onBind(null));
		// The overlay must already be in a window once onCreate has run.
		View overlay = field(service, "mFloatLayout");
		assertTrue(overlay.isAttachedToWindow());

		StartLiveActivity start = LiveStage.anchor();
		// Screen recording and HD are chosen before starting, which fixes the recorder settings
		// checked below.
		start.findViewById(R.id.recording_screen_layout).performClick();
		start.findViewById(R.id.definition_HD_layout).performClick();
		start.findViewById(R.id.start_live).performClick();
		// Starting asks for an activity result, the projection consent; the test waits for it,
		// takes it and answers as the system would, with RESULT_OK and a token.
		LiveStage.await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult consent = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(consent.intent, Activity.RESULT_OK, consentToken());
		ScreenRecorder recorder = field(start, "mRecorder");
		// HD gives a 960 x 540 capture at 1,200,000 bit/s.
		assertEquals(960, (int) field(recorder, "mWidth"));
		assertEquals(540, (int) field(recorder, "mHeight"));
		assertEquals(1200000, (int) field(recorder, "mBitRate"));

		// Has the chat server send a message in room 1001 from a sender named Viewer. With a
		// member socket also open for 1001, the overlay must show the name, the text and a count
		// of 2.
		Stage.chat.command("chat 1001 2001 Viewer hi there");
		try (Socket viewer = LiveStage.member("1001")) {
			LiveStage.await(() -> text(overlay, R.id.name).equals("Viewer: ") && text(overlay, R.id.content).equals("hi there")
					&& text(overlay, R.id.viewer_count).equals("2人"));
		}
		// The expand button toggles the overlay height to dip2px(240) and back, so a second click
		// must undo the first.
		View expand = overlay.findViewById(R.id.chat_expand_btn);
		expand.performClick();
		assertEquals(AnchorToolApplication.dip2px(240), overlay.getLayoutParams().height);
		expand.performClick();
		assertNotEquals(AnchorToolApplication.dip2px(240), overlay.getLayoutParams().height);
		long now = SystemClock.uptimeMillis();
		// The finger goes from (30, 20) to (130, 70), an offset of 100 and 50, and the window is
		// expected at x 100, y 50. The main looper is idled so the layout update is applied before
		// the checks.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 130, 70, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
		assertEquals(50, ((WindowManager.LayoutParams) overlay.getLayoutParams()).y);
		// Destroying the service stores the last position in the floatchat_bar preferences, read
		// back here.
		bar.destroy();
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("floatchat_bar", 0);
		assertEquals(100, saved.getInt("float_chatbar_showpos_x", 0));
		assertEquals(50, saved.getInt("float_chatbar_showpos_y", 0));

		// nginx logs a publish of stream room1001 with the anchor's kString as arguments; with
		// more than 10 encoded audio frames this shows publishing and audio encoding are both
		// under way.
		LiveStage.await(() -> nginxLog.indexOf("publish: name='room1001' args='" + AnchorToolApplication.getAnchorInfo().kString) >= 0
				&& audioFrames.get() > 10);
		start.findViewById(R.id.stop_live).performClick();
		// ScreenRecorder is a Thread; join gives it up to 5 s to end after stop_live.
		recorder.join(5000);
		// A stop is complete when nginx logs deleteStream and a stoplive with result 0 has been
		// logged.
		LiveStage.await(() -> nginxLog.indexOf("deleteStream") >= 0 && LiveStage.logged("live_user.stoplive -> 0"));
	}

	@Test
	public void deniedConsentStopsLiveAndTheBackKeyStopsTheStream() throws Exception {
		// The chat bar service is bound as in the first test, but here its overlay is not checked.
		FloatingChatBarService service = Robolectric.buildService(FloatingChatBarService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), FloatingChatBarService.class), service.onBind(null));
		StartLiveActivity start = LiveStage.anchor();
		start.findViewById(R.id.recording_screen_layout).performClick();
		start.findViewById(R.id.start_live).performClick();
		LiveStage.await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		// Cancelling consent with no data must stop live again: stoplive is logged and the start
		// button comes back.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		LiveStage.await(() -> LiveStage.logged("live_user.stoplive -> 0") && LiveStage.shown(start.findViewById(R.id.start_live)));
		// Exactly one service connection has been unbound after the cancelled start.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		// A second try on the same activity, with consent granted this time, must publish.
		start.findViewById(R.id.start_live).performClick();
		LiveStage.await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consentToken());
		ScreenRecorder recorder = field(start, "mRecorder");
		LiveStage.await(() -> nginxLog.indexOf("publish: name='room1001'") >= 0);
		// Back asks for confirmation, and its positive button must stop live, which ends the
		// recorder thread.
		start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LiveStage.await(() -> !recorder.isAlive());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a private field declared on the object's own class, not a superclass. T is fixed by
	 * the caller's target type, so a wrong type fails with ClassCastException where the result is
	 * assigned.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** What the system's consent screen returns: a media projection token. */
	private static Intent consentToken() throws Exception {
		// Loaded by name because IMediaProjection is a hidden platform interface, not visible when
		// compiling.
		String name = "android.media.projection.IMediaProjection";
		Binder token = new Binder();
		Class<?> type = Class.forName(name, true, ScreenCaptureTest.class.getClassLoader());
		// The proxy answers asBinder with the token, every boolean method with true, and every int
		// method with its only argument, or 0 when it has a different number of arguments; every
		// other method returns null.
		Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) ->
				m.getName().equals("asBinder") ? token : m.getReturnType() == boolean.class ? Boolean.TRUE
						: m.getReturnType() == int.class ? (args != null && args.length == 1 ? args[0] : 0) : null);
		// attachInterface makes token.queryLocalInterface with this descriptor return the proxy,
		// so turning the binder back into an IMediaProjection yields it without IPC.
		token.attachInterface((IInterface) projection, name);
		Bundle extras = new Bundle();
		// The token goes under the projection extra, where
		// MediaProjectionManager.getMediaProjection looks for it.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
		return new Intent().putExtras(extras);
	}
}
