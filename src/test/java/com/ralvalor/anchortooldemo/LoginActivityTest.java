/*
 * Covers LoginActivity against the local site and chat server: captcha loading and refresh, and an
 * anchor login that reaches StartLiveActivity and joins chat. It also covers non-anchors routed to
 * NotBindActivity or CheckPhone, and site error messages followed by a fresh captcha. Empty fields
 * are refused before any request, and saved logins are tried on relaunch when valid, roomless or
 * expired. Finally, an accepted update downloads the APK through VersionUpdateService and opens
 * the installer.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.example.anchortooldemo.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		Stage.up();
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void captchaIsShownAndATapFetchesANewOne() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		// The drawable from the first load is handed to the second call, which expects a different
		// one after the tap.
		Drawable first = Stage.image(login, R.id.login_captcha_image, null);
		login.findViewById(R.id.login_captcha_image).performClick();
		Stage.image(login, R.id.login_captcha_image, first);
	}

	@Test
	public void anchorLogsInAndReachesStartLive() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		Stage.login(login, "anchor", "anchor123");
		Intent next = Stage.started(login);
		assertEquals(StartLiveActivity.class.getName(), next.getComponent().getClassName());
		// Login also joins the chat server, and the wait is for its loginreq frame.
		Stage.await(() -> Stage.chat.received.stream().anyMatch(s -> s.contains("loginreq")));
		assertTrue(login.isFinishing());
	}

	@Test
	public void nonAnchorIsOfferedToApplyByPhoneCheckOrBinding() {
		LoginActivity login = Stage.apply("viewer", "viewer123");
		assertEquals(NotBindActivity.class.getName(), Stage.started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		login = Stage.apply("phoneuser", "phone123");
		assertEquals(CheckPhone.class.getName(), Stage.started(login).getComponent().getClassName());
	}

	@Test
	public void wrongCaptchaOrPasswordShowsTheSiteMessageAndANewCaptcha() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		Drawable shown = Stage.image(login, R.id.login_captcha_image, null);
		Stage.type(login, R.id.login_account_edit, "anchor");
		Stage.type(login, R.id.login_password_edit, "anchor123");
		Stage.type(login, R.id.login_captcha_edit, "x");
		Stage.touch(login.findViewById(R.id.login_button));
		Stage.toasted("验证码错误");
		// Each failure must bring a new captcha. The drawable kept here is compared again after
		// the password error.
		shown = Stage.image(login, R.id.login_captcha_image, shown);
		Stage.login(login, "anchor", "wrong");
		Stage.toasted("账号或密码错误");
		Stage.image(login, R.id.login_captcha_image, shown);
		// Neither failure may start another screen.
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void emptyAccountOrPasswordIsRefusedWithoutAsking() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		Stage.type(login, R.id.login_account_edit, "anchor");
		Stage.type(login, R.id.login_password_edit, "");
		Stage.touch(login.findViewById(R.id.login_button));
		Stage.toasted("账号和密码不能为空");
		// No logging-in dialog shows, so the empty password was refused before any request.
		assertFalse(loggingIn());
	}

	@Test
	public void savedLoginWithoutARoomLeavesTheLoginScreenUsable() {
		LoginActivity first = Stage.launch(LoginActivity.class);
		Stage.login(first, "viewer", "viewer123");
		// Dismissing the apply dialog leaves the viewer login saved without a room. The relaunch
		// must then not sit behind a logging-in dialog.
		Stage.dialog("申请成为").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Stage.launch(LoginActivity.class);
		assertFalse(loggingIn());
	}

	/** Whether a "logging in" progress dialog is up. */
	private static boolean loggingIn() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void savedLoginRelaunchesStraightToStartLive() {
		LoginActivity first = Stage.launch(LoginActivity.class);
		Stage.login(first, "anchor", "anchor123");
		Stage.started(first);
		LoginActivity again = Stage.launch(LoginActivity.class);
		// The second launch goes to StartLiveActivity from the saved login alone and finishes.
		Intent next = Stage.started(again);
		assertEquals(StartLiveActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void expiredSavedLoginAsksToLogInAgain() {
		// The site rejects this saved token. The saved login must be cleared to an empty string
		// with a relogin toast and no screen started.
		AnchorToolApplication.saveLoginInfoString(
				"{\"code\":0,\"data\":{\"token\":\"stale\",\"uid\":10001,\"isAnchor\":true,\"roomId\":\"1001\"}}");
		LoginActivity login = Stage.launch(LoginActivity.class);
		Stage.toasted(login.getString(R.string.need_relogin));
		assertEquals("", AnchorToolApplication.getLoginInfoString());
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void acceptedUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
		LoginActivity login = Stage.launch(LoginActivity.class);
		// The update dialog appears on launch. Accepting must start the download service with the
		// new version name.
		Stage.dialog("直播更稳定").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stage.await(() -> shadowOf(login).peekNextStartedService() != null);
		Intent service = shadowOf(login).getNextStartedService();
		assertEquals(VersionUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("1.1", service.getStringExtra("versionName"));
		// The service is run by hand with start id 1, since Robolectric only records started
		// services.
		Robolectric.buildService(VersionUpdateService.class, service).create().startCommand(0, 1);
		Intent install = Stage.started(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The file the installer intent points at must match the served APK byte for byte.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/files/anchortool-1.1.apk")),
				Files.readAllBytes(Path.of(install.getData().getPath())));
	}
}
