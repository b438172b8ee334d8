/*
 * Opens the anchor's live room in two requests: a login POST with the stored credentials, then,
 * for an anchor, a GET of the room JSON using the returned room id and token. The room data
 * updates the application's chat room state and chat server before the room address is shown. Back
 * returns to login, and the complete button moves on to starting a broadcast.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

//开通直播间
public class CompleteApply  extends Activity{

	private TextView roomUrlText;
	private Button completeBtn;
	private ImageView completeBack;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_apply);
        // This only starts the request chain. The room address text is filled in later, from the
        // room request's callback.
        login();
	    completeBack=(ImageView)findViewById(R.id.complete_back);
	    completeBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i =new Intent(CompleteApply.this,LoginActivity.class);
		    	startActivity(i);
		    	// Finishing after each start keeps this screen off the back stack, so returning
		    	// from the next screen does not land here.
		    	CompleteApply.this.finish();
			}
		});
        roomUrlText=(TextView)findViewById(R.id.live_roomurl_text);
        completeBtn=(Button)findViewById(R.id.complete_button);
	    completeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(CompleteApply.this,StartLiveActivity.class);
				startActivity(intent);
				CompleteApply.this.finish();
			}
		});
       
    }
    /**
     * 先登录  在请求直播间
     */
    private void login(){
    	String loginUrl=AnchorToolApplication.RALVALOR_REQUEST_HTTP
        		+ "api/auth/user.login?_rand=";
    	RequestParams params=new RequestParams();
        params.put("account", AnchorToolApplication.getAccount());
        params.put("password", AnchorToolApplication.getPassword());
        
        AsyncHttpClient httpClient=new AsyncHttpClient();
        httpClient.addHeader("User-Agent", "Ralvalor.tv");
        httpClient.post(loginUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try{
					 String loginStr = new String(responseBody,"UTF-8");			
			         JSONObject loginObj = new JSONObject(loginStr);
				 
			         int errcode = loginObj.getInt("code");
			         // The value is not kept, but getString throws when message is missing, which
			         // skips the rest through the catch.
			         loginObj.getString("message");
			         // Only code 0 stores the AnchorInfo, and only an anchor goes on to the room
			         // request; any other code or a parse error leaves the screen unchanged.
			         if (errcode == 0) {
			        	 AnchorToolApplication.anchorInfo = new AnchorInfo(loginObj);
				         if (AnchorToolApplication.getAnchorInfo().isAnchor) {
				        	 	loginChatRoom();
				         }
			         }
				}catch(Exception e){
					
				}
			
			
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
        
    }
    /**
     * 登录直播间
     */
    protected void loginChatRoom() {

        // Built from the roomId and userToken that login just stored, so this must run after
        // AnchorInfo is set.
        String roomUrl = AnchorToolApplication.RALVALOR_REQUEST_HTTP + "api/static/live.roomid/"
        + AnchorToolApplication.getAnchorInfo().roomId + ".json" + "?sid="
        		+ AnchorToolApplication.getAnchorInfo().userToken;
		AsyncHttpClient roomhttp = new AsyncHttpClient();

		
		roomhttp.get(roomUrl, new AsyncHttpResponseHandler() {
		
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			
				try{
					 String roomStr = new String(responseBody,"UTF-8");
			
					 JSONObject roomObj = new JSONObject(roomStr);
			      
			         // Chat room info is updated before setupChatRoom, and the text is set only if
			         // both steps finish without an exception.
			         AnchorToolApplication.updateChatRoomInfo(roomObj);
			         ChatServer.getInstance().setupChatRoom();
			         // Views may only be changed on the UI thread.
			         CompleteApply.this.runOnUiThread(new Runnable() {
			        	
						@Override
						public void run() {
							
							roomUrlText.setText("http://www.ralvalor.tv"
									+ AnchorToolApplication.getAnchorInfo().roomUrl);
						}
					});
				}catch(Exception e){e.printStackTrace();}
			
			
			}
		

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			
			
			}

		
		});
    }
}
