/*
 * Takes a viewer account from the apply screen through NotBindActivity to BindPhoneActivity and
 * binds a phone. It tries a wrong picture code first, then a wrong SMS code, then both codes
 * right. Stage sets up and tears down the environment around each test and supplies the site's SMS
 * code and captcha answer.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.example.anchortooldemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {
	private static final String MOBILE = "13700000003";

	@Before
	public void setUp() throws Exception {
		Stage.up();
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void viewerBindsAPhoneBySmsCodeAfterWrongCodes() {
		NotBindActivity notBind = Stage.follow(Stage.apply("viewer", "viewer123"), NotBindActivity.class);
		notBind.findViewById(R.id.notbind_next_button).performClick();
		BindPhoneActivity bind = Stage.follow(notBind, BindPhoneActivity.class);
		Drawable captcha = Stage.image(bind, R.id.check_code_image, null);
		Stage.type(bind, R.id.phone_number_text, MOBILE);
		TextView send = (TextView) bind.findViewById(R.id.send_captcha);
		send.performClick();
		// Waits until the site has issued a code and the countdown shows its first tick, then a
		// second tick, so the timer is seen running.
		Stage.await(() -> Stage.site.smsCode(MOBILE) != null && send.getText().toString().equals("59s"));
		Stage.await(() -> send.getText().toString().equals("58s"));
		String sms = Stage.site.smsCode(MOBILE);

		Stage.type(bind, R.id.register_captcha, sms);
		Stage.type(bind, R.id.check_code_text, "x");
		bind.findViewById(R.id.checkphone_next_button).performClick();
		Stage.toasted("图片验证码错误");
		// A wrong picture code clears only that field; the typed SMS code stays.
		assertEquals("", text(bind, R.id.check_code_text));
		assertEquals(sms, text(bind, R.id.register_captcha));
		captcha = Stage.image(bind, R.id.check_code_image, captcha);

		Stage.type(bind, R.id.register_captcha, sms + "9");
		Stage.type(bind, R.id.check_code_text, Stage.site.lastCaptchaAnswer());
		bind.findViewById(R.id.checkphone_next_button).performClick();
		Stage.toasted("短信验证码错误");
		// A wrong SMS code clears the SMS field.
		assertEquals("", text(bind, R.id.register_captcha));
		Stage.image(bind, R.id.check_code_image, captcha);

		Stage.type(bind, R.id.register_captcha, sms);
		Stage.type(bind, R.id.check_code_text, Stage.site.lastCaptchaAnswer());
		bind.findViewById(R.id.checkphone_next_button).performClick();
		// With both codes right, the next activity started is RegisterApplyForm.
		assertEquals(RegisterApplyForm.class.getName(), Stage.started(bind).getComponent().getClassName());
	}

	private static String text(BindPhoneActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
