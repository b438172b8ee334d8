/*
 * Login screen for the anchor tool: it fetches a captcha, signs the user in with account, password
 * and captcha, then sends them to streaming, anchor registration or phone binding. onCreate sets
 * up the views, asks for the first captcha, checks FIR for a newer version code, and, when a login
 * response was saved earlier, rebuilds AnchorInfo from it and checks its token before the form is
 * used. A successful login and a passing token check both end in loginChatRoom, which fetches room
 * data, sets up ChatServer and opens StartLiveActivity. mLoadingDlg is the one progress dialog
 * that every request path opens or closes.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.fir.sdk.FIR;
import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.version.AppVersion;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText accountEdit;
	private TextView accountTitle;
	private TextView passwordTitle;
	private EditText passwordEdit;
	private EditText captchaEdit;
	private ImageView captchaImage;
	private ProgressBar loadingCaptcha;
	private Button registerButton;
	private Button loginButton;
	private ProgressDialog mLoadingDlg;
	private ProgressDialog downloadDialog;
	/**
	 * Key that came with the latest captcha image; login() sends it with the typed captcha text.
	 * Each successful captcha fetch replaces it, and it stays null until the first one succeeds.
	 */
	private String captchaKey;
	private String captchaUrl;
	private String apiToken = "YOUR_FIR_API_TOKEN";
	/**
	 * Installed versionCode, which the update callback compares with the code FIR reports.
	 */
	private int curVersion;
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
		getCaptcha();
		curVersion = getPackageInfo(this).versionCode;
		
	 	// Only onSuccess does anything; start, finish, failure and error are empty, so a failed
	 	// check shows the user nothing.
	 	FIR.checkForUpdateInFIR(apiToken, new VersionCheckCallback() {
			
			@Override
			public void onSuccess(final AppVersion appVersion, boolean isFIRUrl) {
				
				final String versionName = appVersion.getVersionName();
				int versionCode = appVersion.getVersionCode();
				String changeLog = appVersion.getChangeLog();
				final String updateUrl = appVersion.getUpdateUrl();
				
				// An update is offered only when the remote code is strictly greater, e.g.
				// installed 3 against remote 4; with equal codes no dialog appears.
				if(curVersion < versionCode) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
	                dialog.setTitle("更新提示");
	                dialog.setMessage(changeLog);
	                dialog.setPositiveButton("立即更新", new AlertDialog.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface di, int which) {
	                         // The download URL and version name go to VersionUpdateService as
	                         // extras, then a progress dialog that cannot be cancelled covers the
	                         // screen.
	                         Intent updateIntent = new Intent(LoginActivity.this, VersionUpdateService.class);
	                         updateIntent.putExtra("url", updateUrl);
	                         updateIntent.putExtra("versionName", versionName);
	                         startService(updateIntent);
	                         showDownloadDialog();
	                    }
	                });
	                dialog.setNegativeButton("下次再说", new AlertDialog.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface di, int which) {
	                         di.dismiss();
	                    }
	                });
	                // Not cancelable, so the user has to pick one of the two buttons.
	                dialog.setCancelable(false);
	                dialog.show(); 
				}
			}
			
			@Override
			public void onStart() {}
			
			@Override
			public void onFinish() {}
			
			@Override
			public void onFail(String failReason, int errorCode) {}
			
			@Override
			public void onError(Exception error) {}
		});
		//如果用户记住账号和用户编号，将直接登录
		String saveLoginInfo = AnchorToolApplication.getLoginInfoString();
		// An empty string means nothing was saved. Otherwise AnchorInfo is rebuilt from the stored
		// response and its token is checked; a parse error only prints the trace and leaves the
		// form in place.
		if(!saveLoginInfo.isEmpty()) {
			try {
				createAnchorInfo(new JSONObject(saveLoginInfo));
				checkNeedRelogin();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for a new captcha. The spinner replaces the image until either callback restores it.
	 * Called on start, when the image is tapped, and after a failed or cancelled login.
	 */
	private void getCaptcha() {
		String captchaString = AnchorToolApplication.RALVALOR_REQUEST_HTTP + "api/auth/user.captcha";
		AsyncHttpClient captchaClient = new AsyncHttpClient();
		//显示loading...
		loadingCaptcha.setVisibility(View.VISIBLE);
		captchaImage.setVisibility(View.INVISIBLE);
		captchaClient.get(captchaString, 
				new AsyncHttpResponseHandler() {
					//请求成功，填充验证码图像数据
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String str = new String(responseBody, "UTF-8");
							// If data, img or captchaKey is missing, the exception lands in the
							// catch before the spinner is hidden.
							JSONObject data = new JSONObject(str).getJSONObject("data");
							captchaUrl = data.getString("img");
							captchaKey = data.getString("captchaKey");
							//隐藏loading...
							loadingCaptcha.setVisibility(View.GONE);
							captchaImage.setVisibility(View.VISIBLE);
							setCaptchaImg(captchaImage, captchaUrl);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						//隐藏loading...
						loadingCaptcha.setVisibility(View.GONE);
						// On failure the previous image and captchaKey stay in use.
						captchaImage.setVisibility(View.VISIBLE);
					}
		});
	}
	/**
	 * Loads the image from the URL asynchronously. The callback sets the bitmap only when one was
	 * decoded, so a failed load keeps whatever the view already showed.
	 */
	private void setCaptchaImg(ImageView captchaImg, String url) {
		UrlImageViewHelper.setUrlDrawable(captchaImg, url, new UrlImageViewCallback() {
	    @Override
	    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
	    	if (loadedBitmap != null) {
	    		imageView.setImageBitmap(loadedBitmap);
	    	}
	    }

		});
		 
	}
	/**
	 * Every call builds a new dialog and overwrites mLoadingDlg, so closeProgressDlg can reach
	 * only the latest one.
	 */
	private void showProgressDlg(String title) {
		mLoadingDlg = new ProgressDialog(LoginActivity.this);
		mLoadingDlg.setTitle(title);
		mLoadingDlg.setCancelable(false);
		mLoadingDlg.show();
	}
	/**
	 * Does nothing when no dialog is showing, which lets every callback call it. The field is
	 * cleared once the dialog is dismissed.
	 */
	private void closeProgressDlg() {
		if (mLoadingDlg != null && mLoadingDlg.isShowing()) { 
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}
	private void showDownloadDialog() {
		downloadDialog = new ProgressDialog(LoginActivity.this);
		downloadDialog.setTitle("正在更新...");
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}
	/**
	 * Looks up this app's own package and returns null if the lookup throws.
	 */
	private PackageInfo getPackageInfo(Context context){ 
	    PackageInfo pi = null; 
	    try { 
	    	PackageManager pm = context.getPackageManager(); 
	    	pi = pm.getPackageInfo(context.getPackageName(), 
	    	PackageManager.GET_CONFIGURATIONS); 
	    	return pi; 
	    } catch (Exception e) { 
	    	e.printStackTrace(); 
	    } 
	    return pi; 
    }  
	private void init() {
		accountTitle = (TextView) findViewById(R.id.login_account_title);
		accountEdit = (EditText) findViewById(R.id.login_account_edit);
		passwordTitle = (TextView) findViewById(R.id.login_password_title);
		passwordEdit = (EditText) findViewById(R.id.login_password_edit);
		loadingCaptcha = (ProgressBar) findViewById(R.id.loading_captcha);
		if(!AnchorToolApplication.getAccount().equals("") || AnchorToolApplication.getAccount() != null) {
			accountEdit.setText(AnchorToolApplication.getAccount());
			passwordEdit.setText(AnchorToolApplication.getPassword());
		}
		captchaEdit = (EditText) findViewById(R.id.login_captcha_edit);
		captchaImage = (ImageView) findViewById(R.id.login_captcha_image);
		// Tapping the captcha image fetches a new one.
		captchaImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCaptcha();
			}
		});
		registerButton = (Button) findViewById(R.id.login_register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		loginButton = (Button) findViewById(R.id.login_button);
		// A touch listener swaps the pressed and default backgrounds by hand and runs login on
		// ACTION_UP. Returning false leaves the event unconsumed, so the button's normal handling
		// still gets it.
		loginButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
				
				case MotionEvent.ACTION_DOWN:
					loginButton.setBackgroundResource(R.drawable.login_button_pressed);
					break;
				case MotionEvent.ACTION_UP:
					// Empty fields only show a toast, and the background is reset either way. When
					// login starts, the dialog opened next is the one its callbacks close.
					if(checkAccountAndPassword()) {
						login();
						showProgressDlg(getString(R.string.login_room));
					}
						loginButton.setBackgroundResource(R.drawable.login_button_default);
					break;
			    default:
			    	break;
				}
				return false;
			}
		});
	}

	/**
	 * Replaces the application-wide AnchorInfo that routing, the relogin check and the room lookup
	 * below all read.
	 */
	private void createAnchorInfo(JSONObject jsonObject) {
		AnchorToolApplication.anchorInfo = new AnchorInfo(jsonObject);
	}

	/**
	 * Shown when a logged-in user is not an anchor. The positive button picks the next screen by
	 * whether bindMobile holds a value, then closes this activity.
	 */
	protected void popupRegisterDialog() {
		new AlertDialog.Builder(this)
		.setCancelable(false)
        .setMessage("您还未申请成为战旗主播，点击申请开启直播之旅！")
        .setPositiveButton("申请主播", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if(!AnchorToolApplication.getAnchorInfo().bindMobile.equals("") 
    					&& AnchorToolApplication.getAnchorInfo().bindMobile != null) {
    				Intent intent = new Intent(LoginActivity.this, CheckPhone.class);
    				startActivity(intent);
    			} else {
    				Intent intent = new Intent(LoginActivity.this, NotBindActivity.class);
    				startActivity(intent);
    			}
    			finish();
    		}
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling keeps the user on the login screen and fetches a fresh captcha for
				// the next attempt.
				dialog.cancel();
				getCaptcha();
			}
		})
        .show();
	}

	/**
	 * Finishing keeps the login screen out of the back stack once streaming starts.
	 */
	protected void startStreamingActivity() {
		Intent intent = new Intent(LoginActivity.this, StartLiveActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Checks only for empty account or password; the captcha field is not checked here.
	 */
	protected boolean checkAccountAndPassword() {
		if(accountEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
			Toast.makeText(this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	/**
	 * Posts account, password, captcha text and captchaKey as form parameters with a custom
	 * User-Agent header.
	 */
	protected void login() {
		String urlString = AnchorToolApplication.RALVALOR_REQUEST_HTTP + "api/auth/user.login?_rand=";
		//创建请求参数
		RequestParams params = new RequestParams();
		params.put("account", accountEdit.getText().toString());
		params.put("password", passwordEdit.getText().toString());
		params.put("captcha", captchaEdit.getText().toString());
		params.put("captchaKey", captchaKey);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("User-Agent", "Ralvalor.tv Api Client");//设置网络请求的HEADER
		client.post(urlString, params, new AsyncHttpResponseHandler() {	
			@Override
			//请求失败，显示登录失败，重新刷新验证码，取消进度对话框
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				getCaptcha();
				closeProgressDlg();
			}
			//请求成功，分析返回的数据
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					JSONObject jsonObject = new JSONObject(str);
					int code = jsonObject.getInt("code");
					String message = jsonObject.getString("message");
					// Code 0 means success. Any other code shows the server's message, refreshes
					// the captcha and closes the dialog.
					if(code == 0) {
						//用户登录成功，创建用户信息类，存储用户名和密码及登录信息，检查是否已成为主播
						createAnchorInfo(jsonObject);
						AnchorToolApplication.saveAccount(accountEdit.getText().toString());
						AnchorToolApplication.savePassword(passwordEdit.getText().toString());
						AnchorToolApplication.saveLoginInfoString(str);
						if(AnchorToolApplication.getAnchorInfo().isAnchor) {
							loginChatRoom();
							Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
						} else {
							closeProgressDlg();
							popupRegisterDialog();
						}
					} else {
						Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
						getCaptcha();
						closeProgressDlg();
					}
				} catch(Exception e) {
					// A response that fails to parse only closes the dialog, with no toast and no
					// new captcha.
					closeProgressDlg();
				}
			}
		});
	}

	/**
	 * Checks a saved session by asking for user info with the stored token. No request is made
	 * when roomId or userToken is empty, and the form stays as it is.
	 */
	private void checkNeedRelogin() {
		String roomId = AnchorToolApplication.getAnchorInfo().roomId;
		String userToken = AnchorToolApplication.getAnchorInfo().userToken;
		if(roomId.isEmpty() || userToken.isEmpty()) {
			return;
		}
		showProgressDlg(getString(R.string.login_room));
		String checkUrl = AnchorToolApplication.RALVALOR_REQUEST_HTTP;
		checkUrl += "api/user/user.info?sid=";
		checkUrl += userToken;
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		asyncClient.get(checkUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					JSONObject jsonObject = new JSONObject(str);
					int code = jsonObject.getInt("code");
					// A nonzero code, like a failed request, clears the saved response, so the
					// next start skips this check and shows the form.
					if(code == 0) {
						loginChatRoom();
					} else {
						AnchorToolApplication.saveLoginInfoString("");
						closeProgressDlg();
						Toast.makeText(LoginActivity.this, getString(R.string.need_relogin), 
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					closeProgressDlg();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				AnchorToolApplication.saveLoginInfoString("");
				closeProgressDlg();
				Toast.makeText(LoginActivity.this, getString(R.string.need_relogin), 
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	/**
	 * Fetches the room JSON using roomId and the token, passes it to the application and to
	 * ChatServer, then opens the streaming screen. Empty ids stop here and only close the dialog.
	 */
	private void loginChatRoom() {
		String roomId = AnchorToolApplication.getAnchorInfo().roomId;
		String userToken = AnchorToolApplication.getAnchorInfo().userToken;
		if(roomId.isEmpty() || userToken.isEmpty()) {
			closeProgressDlg();
			return;
		}
		String roomUrl = AnchorToolApplication.RALVALOR_REQUEST_HTTP;
		roomUrl += "api/static/live.roomid/";
		roomUrl += roomId + ".json?sid=";
		roomUrl += userToken;
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		asyncClient.get(roomUrl, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				closeProgressDlg();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					JSONObject jsonObject = new JSONObject(str);
					AnchorToolApplication.updateChatRoomInfo(jsonObject);
					//登录聊天室服务器
					ChatServer.getInstance().setupChatRoom();
					startStreamingActivity();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try, so the dialog is closed on success and on a parse error
				// alike.
				closeProgressDlg();
			}
		});
	}
}
