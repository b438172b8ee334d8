/*
 * Binds a phone number to the current anchor account. A picture captcha is loaded when the screen
 * is created and again whenever the image is tapped. The send link posts the number to request an
 * SMS code and starts a 60-second countdown. The bind button posts the number, captcha text,
 * captchaKey, SMS code and uid. A Timer thread only posts ticks; the Handler changes
 * countdownDuration and the label on the main thread, and a non-null timer blocks further send
 * taps.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindPhoneActivity extends Activity {
	private ImageView mBackImage;// 返回键
	private EditText phoneNumber,smsCode,checkcode;
	private Button bindButton;
	private TextView mSendSms;
	private ImageView checkcodeImage;
	private String captchaKey;//验证码手机key
	private String img;//验证码图片
	/**
	 * Non-null only while a countdown runs; the send listener tests it, and the handler resets it
	 * to null at zero.
	 */
	Timer timer;
	/**
	 * Message code posted by CountdownTask and matched in the handler.
	 */
	private final int COUNTDOWN_START = 0;// 倒数计时
	/**
	 * Seconds left; set to 60 on send and lowered once per tick by the handler.
	 */
	private int countdownDuration;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindphone);
		// Only starts the request; the reply later writes into checkcodeImage, which init assigns.
		getCaptcha();
		init();
	}

	private void init() {
		mBackImage = (ImageView) findViewById(R.id.register_bindphone_back);
		mSendSms = (TextView) findViewById(R.id.send_captcha);
		phoneNumber = (EditText) findViewById(R.id.phone_number_text);
		smsCode = (EditText) findViewById(R.id.register_captcha);
		checkcode = (EditText) findViewById(R.id.check_code_text);
		bindButton = (Button) findViewById(R.id.checkphone_next_button);
		checkcodeImage = (ImageView) findViewById(R.id.check_code_image);
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
			}
		});
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes to NotBindActivity and finishes this screen.
				Intent intent = new Intent(BindPhoneActivity.this,
						NotBindActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mSendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a countdown is running, taps are ignored entirely, so no second SMS
				// request is sent.
				if (timer == null) {
					countdownDuration = 60 ;
					timer = new Timer();
					// First tick after one second, then one per second, so 60 ticks bring the
					// count to 0.
					timer.schedule(new CountdownTask(), 1000, 1000);
					sendSms();
				}
			}
		});
		checkcodeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCaptcha();
			}
		});
	}
	/**
	 * Fetches a new picture captcha. bind() sends the returned captchaKey with the typed text, so
	 * each refresh replaces both the image and the key.
	 */
	protected void getCaptcha() {
		String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/auth/user.captcha";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] responseBody) {
						try {
							String responseResult = new String(responseBody, "UTF-8");
							JSONObject json = new JSONObject(responseResult);
							// getJSONObject throws if "data" is absent, which skips the update;
							// optString gives "" for a missing key.
							JSONObject data = json.getJSONObject("data");
							img = data.optString("img");
							captchaKey = data.optString("captchaKey");
							// The new key and the image are stored together, so bind() sends the
							// key matching the shown picture.
							setCaptchaImage(checkcodeImage,img);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
					}
				});
	}

	protected void sendSms() {
		// Same endpoint as bind(); here only the mobile field is posted, with the session token in
		// the query string.
		String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/user/user.bind_mobile?" + "sid="
				+ AnchorToolApplication.getAnchorInfo().userToken;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("mobile", phoneNumber.getText().toString());
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(BindPhoneActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String responseResult = new String(responseBody, "UTF-8");
					JSONObject json = new JSONObject(responseResult);
					String message = json.getString("message");
					// The value is discarded, but a missing or non-integer code throws and so
					// skips the toast.
					json.getInt("code");
					Toast.makeText(BindPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	/**
	 * Runs on the Timer's own thread, so it touches no views and only hands a tick to the handler.
	 */
	private class CountdownTask extends TimerTask { 
        public void run() { 
        Message message = new Message(); 
        message.what = COUNTDOWN_START; 
        handler.sendMessage(message); 
        } 
    } 
    
    /**
     * Created during construction without a Looper argument, so it is tied to the main thread and
     * may update views.
     */
    private final Handler handler = new Handler(){ 
		@Override
        public void handleMessage(Message msg) { 
                switch (msg.what) { 
                case COUNTDOWN_START: 
                	// Decrements before display, so the first tick shows "59s" and the 60th
                	// reaches 0.
                	countdownDuration = countdownDuration - 1 ;
                	mSendSms.setText(formatCountdown(countdownDuration) + "s"); 
                        if(countdownDuration == 0){ 
                                timer.cancel(); 
                                timer.purge(); 
                                // Clearing the field lets the next send tap start a new countdown.
                                timer = null ;
                                mSendSms.setText("再次获取");
                        } 
                } 
        } 
    }; 
	/**
	 * Returns countdown % 60 padded to two digits: 59 gives "59", 5 gives "05".
	 */
	private String formatCountdown(int countdown) {
		String minutes = String.valueOf(countdown / 60);
		String seconds = String.valueOf(countdown % 60);
		if (countdown / 60 < 10) {
			minutes = "0" + minutes;
		}
		if (countdown % 60 < 10) {
			seconds = "0" + seconds;
		}
		return seconds;
	}

	protected void bind() {
		String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/user/user.bind_mobile?" + "sid="
				+ AnchorToolApplication.getAnchorInfo().userToken;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("mobile", phoneNumber.getText().toString());
		params.put("captcha", checkcode.getText().toString());
		// Key from the latest getCaptcha reply; null if none has arrived yet.
		params.put("captchaKey", captchaKey);
		params.put("code", smsCode.getText().toString());
		params.put("uid", AnchorToolApplication.getAnchorInfo().uid);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(BindPhoneActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String responseResult = new String(responseBody, "UTF-8");
					JSONObject json = new JSONObject(responseResult);
					int code = json.getInt("code");
					String message = json.getString("message");
					// Only codes 1, 2 and 0 cause any action; code 1 clears both codes and loads a
					// new captcha.
					if (code == 1) {
						Toast.makeText(BindPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
						smsCode.setText("");
						checkcode.setText("");
						getCaptcha();
					}
					else if(code == 2){
						Toast.makeText(BindPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
						checkcode.setText("");
						getCaptcha();
					}
					else if(code == 0){
						Toast.makeText(BindPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
						Intent intent_bind = new Intent(BindPhoneActivity.this,
								RegisterApplyForm.class);
						startActivity(intent_bind);
					}
				} catch (Exception e1) {
				}
			}
		});
	}

	/**
	 * Loads the captcha URL into the view and caches each non-null bitmap in maps under its URL.
	 */
	private void setCaptchaImage(ImageView iview, final String url) {
		UrlImageViewHelper.setUrlDrawable(iview, url,
				new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String loadedUrl, boolean loadedFromCache) {
						// On a cache hit, the bitmap stored in maps is drawn if present; a
						// non-null loadedBitmap then replaces it.
						if (loadedFromCache) {
							if(maps!=null&&maps.get(url)!=null)
							imageView.setImageBitmap(maps.get(url));
						}
						if (loadedBitmap != null) {
							imageView.setImageBitmap(loadedBitmap);
							maps.put(url, loadedBitmap);
						}
					}
				});
	}
	/**
	 * URL to bitmap, filled by setCaptchaImage; it gains one entry per distinct captcha URL.
	 */
	public Map<String, Bitmap> maps = new HashMap<String, Bitmap>();
}
