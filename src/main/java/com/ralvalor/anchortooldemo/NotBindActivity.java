/*
 * Screen for a user with no bound phone. The back image returns to LoginActivity and the next
 * button opens BindPhoneActivity, and both finish this screen so it does not stay in the back
 * stack.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.example.anchortooldemo.R;

public class NotBindActivity extends Activity{
	private ImageView mBackImage;
	private Button mBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notbind);
		init();
	}
	private void init() {
		mBackImage = (ImageView) findViewById(R.id.register_notbindphone_back);
		mBind = (Button) findViewById(R.id.notbind_next_button);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NotBindActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mBind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NotBindActivity.this, BindPhoneActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
