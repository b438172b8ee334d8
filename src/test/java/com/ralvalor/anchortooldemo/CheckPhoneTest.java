/*
 * Drives the phone-check screen reached by applying as a phone-bound account. It sends an SMS code
 * and reads the code the local site issued for that number. The next button is held back first by
 * the unaccepted agreement and then by a wrong code. A correct code with the agreement ticked
 * opens the application form and finishes the screen.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.example.anchortooldemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckPhoneTest {
	@Before
	public void setUp() throws Exception {
		Stage.up();
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void boundPhoneIsCheckedBySmsCodeOnceTheAgreementIsAccepted() {
		CheckPhone check = Stage.follow(Stage.apply("phoneuser", "phone123"), CheckPhone.class);
		check.findViewById(R.id.send_sms).performClick();
		Stage.toasted("验证码已发送至139****0002");
		String sms = Stage.site.smsCode("13900000002");
		Stage.type(check, R.id.input_sms_edit, sms);
		check.findViewById(R.id.checkphone_next_button).performClick();
		Stage.toasted("请先阅读并同意主播协议");
		// Takes the toast count and lets half a second pass with nothing tapped. The count must
		// not change, so the agreement refusal is shown once, not repeated.
		int toasts = ShadowToast.shownToastCount();
		long end = System.currentTimeMillis() + 500;
		Stage.await(() -> System.currentTimeMillis() > end);
		assertEquals(toasts, ShadowToast.shownToastCount());

		((CheckBox) check.findViewById(R.id.register_agreement_check)).setChecked(true);
		// Appending a digit makes the code wrong while the agreement is now ticked, so this
		// refusal can only come from the code.
		Stage.type(check, R.id.input_sms_edit, sms + "9");
		check.findViewById(R.id.checkphone_next_button).performClick();
		Stage.toasted("验证码错误");
		Stage.type(check, R.id.input_sms_edit, sms);
		check.findViewById(R.id.checkphone_next_button).performClick();
		assertEquals(RegisterApplyForm.class.getName(), Stage.started(check).getComponent().getClassName());
		assertTrue(check.isFinishing());
	}
}
