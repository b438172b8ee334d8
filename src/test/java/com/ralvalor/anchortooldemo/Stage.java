/*
 * Static helpers shared by the Robolectric tests of this package. up starts the chat and site
 * servers on free ports, points the app and Java's HTTP proxy settings at the site and clears
 * saved settings. down closes the app's chat socket and both servers. await is the common wait: it
 * drives the main looper until a condition holds. The other helpers build on it to catch started
 * activities, toasts, images and dialogs, or to script input and the login flow. site and chat are
 * shared state, and a test may replace site between up and down.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatRoomServer;
import standin.SiteServer;

/** Test support: fresh site and chat-room stand-ins for each test, and the phone's part. */
final class Stage {
	/**
	 * Some tests replace this after up, so down stops whichever server is current.
	 */
	static SiteServer site;
	static ChatRoomServer chat;

	static void up() throws Exception {
		chat = ChatRoomServer.start(0);
		// The chat server starts first because the site server is given its port.
		site = SiteServer.start(0, chat.port(), 1935, Path.of("stubs/data"));
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = "http://127.0.0.1:" + site.port() + "/";
		System.setProperty("fir.server", AnchorToolApplication.RALVALOR_REQUEST_HTTP);
		// The standard http.proxyHost and http.proxyPort properties send plain-HTTP requests made
		// through java.net to the site server, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		// Clears the app's saved settings so choices from an earlier test don't carry over.
		SettingHelper.getInstance().getSetting().edit().clear().commit();
	}

	static void down() {
		// The app's chat socket is closed first, then the server it talks to.
		if (ChatServer.getAsyncSocket() != null) {
			ChatServer.getAsyncSocket().close();
		}
		chat.close();
		site.stop();
	}

	/** Runs the main looper until the condition holds, while HTTP and socket work goes on. */
	static void await(BooleanSupplier condition) {
		// The 10 s deadline is wall-clock time. Each round runs pending main-looper work and then
		// pauses 20 ms so server and network threads can progress, and passing the deadline fails
		// the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}

	static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Launches the activity that from started, with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Consumes the next started intent and fails unless it targets type; building with that
		// intent gives the new activity its extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent started(Activity from) {
		// Waits for any started activity, then consumes it.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the newest started activity to be of type, and takes it. */
	static Intent started(Activity from, Class<? extends Activity> type) {
		await(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** A finger down and up on the view, for views that act on touch rather than click. */
	static void touch(View view) {
		// Down and up at (1, 1) in the view's coordinates, 50 ms apart.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in on the login screen with the captcha it shows. */
	static void login(LoginActivity activity, String account, String password) {
		// A captcha answer exists only once the login screen has fetched one from the site, so
		// typing waits for it.
		await(() -> site.lastCaptchaAnswer() != null);
		type(activity, com.example.anchortooldemo.R.id.login_account_edit, account);
		type(activity, com.example.anchortooldemo.R.id.login_password_edit, password);
		type(activity, com.example.anchortooldemo.R.id.login_captcha_edit, site.lastCaptchaAnswer());
		// The login button reacts to touch events rather than performClick.
		touch(activity.findViewById(com.example.anchortooldemo.R.id.login_button));
	}

	static void toasted(String text) {
		await(() -> text.equals(toast()));
	}

	/** Waits for the image view to show a picture other than before (null: any). */
	static Drawable image(Activity activity, int id, Drawable before) {
		ImageView view = (ImageView) activity.findViewById(id);
		// Compared by identity, so the same Drawable object does not count as a change.
		await(() -> view.getDrawable() != null && view.getDrawable() != before);
		return view.getDrawable();
	}

	/** Waits for a shown alert dialog whose message holds text. */
	static AlertDialog dialog(String text) {
		// A one-slot array because the lambda cannot assign a local. If several shown dialogs
		// match, the last one in the list wins, and String.valueOf turns a missing message into
		// "null".
		AlertDialog[] found = new AlertDialog[1];
		await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Logs a non-anchor in and accepts the "apply" dialog, which starts the next screen. */
	static LoginActivity apply(String account, String password) {
		LoginActivity login = launch(LoginActivity.class);
		login(login, account, password);
		// Waits for the dialog whose message contains this text, then presses its positive button.
		dialog("申请成为").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started activity stays queued for the caller to take with follow or started.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}
}
