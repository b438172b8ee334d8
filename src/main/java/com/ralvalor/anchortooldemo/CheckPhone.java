/*
 * Runs the SMS step that comes before the anchor apply form. Tapping the send text starts a
 * 60-second countdown and asks the site for a code. A java.util.Timer ticks once a second on its
 * own thread and posts each tick to handler, which updates the text on the UI thread; at zero the
 * handler drops the timer so another send is allowed. The next button first checks the agreement
 * box, then posts the typed code, and only a code-0 answer moves on.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Verifies the account's bound phone by SMS code before the anchor apply form. Both steps post to
 * user.check_mobile: without "code" the site texts a code, with it the site checks it.
 */
public class CheckPhone extends Activity {
	private ImageView mBackImage;
	private TextView mSendSms;
	private EditText mSmsCode;
	private CheckBox mAgreement;
	private Button mNextButton;
	/**
	 * Non-null while a countdown runs; send clicks are ignored until handleMessage sets it back to
	 * null.
	 */
	Timer timer;
	private final int COUNTDOWN_START = 0;
	private int countdownDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_checkphone);
		init();
	}

	private void init() {
		mBackImage = (ImageView) findViewById(R.id.register_checkphone_back);
		mSendSms = (TextView) findViewById(R.id.send_sms);
		mSmsCode = (EditText) findViewById(R.id.input_sms_edit);
		mAgreement = (CheckBox) findViewById(R.id.register_agreement_check);
		mNextButton = (Button) findViewById(R.id.checkphone_next_button);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckPhone.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mSendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timer == null) {
					countdownDuration = 60;
					timer = new Timer();
					// The first tick comes after one second, so the first text shown is 59s and
					// the 60th tick reaches 0.
					timer.schedule(new CountdownTask(), 1000, 1000);
					checkMobile(null);
				}
			}
		});
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAgreement.isChecked()) {
					Toast.makeText(CheckPhone.this, "请先阅读并同意主播协议", Toast.LENGTH_SHORT).show();
					return;
				}
				// The typed text is sent as it is, even when empty; the site's answer decides.
				checkMobile(mSmsCode.getText().toString());
			}
		});
	}

	/**
	 * With a null code asks the site to text a code to the bound phone; otherwise checks the code
	 * and opens the apply form on code 0.
	 */
	private void checkMobile(final String code) {
		String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/user/user.check_mobile?sid="
				+ AnchorToolApplication.getAnchorInfo().userToken;
		RequestParams params = new RequestParams();
		// Without this parameter the request is the send step.
		if (code != null) {
			params.put("code", code);
		}
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(CheckPhone.this, code == null ? "发送失败" : "验证失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
					// A send request always ends in the toast, showing the site's message whether
					// or not it succeeded. A missing code key makes getInt throw, and the
					// exception is only printed.
					if (code != null && json.getInt("code") == 0) {
						startActivity(new Intent(CheckPhone.this, RegisterApplyForm.class));
						finish();
					} else {
						Toast.makeText(CheckPhone.this, json.optString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	private class CountdownTask extends TimerTask {
		public void run() {
			// The timer thread cannot touch views, so the tick is handed to handler.
			Message message = new Message();
			message.what = COUNTDOWN_START;
			handler.sendMessage(message);
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COUNTDOWN_START) {
				countdownDuration = countdownDuration - 1;
				// %02d pads to two digits: with 5 left the text reads 05s.
				mSendSms.setText(String.format("%02d", countdownDuration) + "s");
				if (countdownDuration == 0) {
					timer.cancel();
					timer.purge();
					timer = null;
					mSendSms.setText("再次获取");
				}
			}
		}
	};
}
