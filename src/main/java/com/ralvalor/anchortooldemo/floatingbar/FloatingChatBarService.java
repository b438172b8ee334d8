/*
 * Shows a draggable floating chat bar in a system window. onCreate inflates the layout and adds it
 * to the WindowManager at the position saved in shared preferences, then wires the expand button
 * and touch dragging; onDestroy saves the position and removes the view. Clients bind through
 * MsgBinder to get the instance and push viewer counts and chat JSON with setUserCount and
 * addChatData. These may be called off the UI thread and post their view updates to it, relying on
 * onCreate having created the views.
 */
package com.ralvalor.anchortooldemo.floatingbar;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.ralvalor.anchortooldemo.AnchorToolApplication;
import com.ralvalor.anchortooldemo.ListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingChatBarService extends Service {
	private static final String TAG = "RalvaLor.FloatingBar";

	/**
	 * Preference file and keys holding the window's x and y between runs; onDestroy writes them
	 * and createFloatView reads them with a default of 0.
	 */
	private static final String savePreferenceName = "floatchat_bar";
	private static final String saveShowPosX = "float_chatbar_showpos_x";
	private static final String saveShowPosY = "float_chatbar_showpos_y";

    private RelativeLayout mChatbarHeader;
	private Button mExpandBtn;
	private TextView mLastChatUserName;
	private TextView mViewerCount;

	private TextView mLastChatUserContent;
	private ListView mChatList;

	/**
	 * Latest values are kept in fields that posted runnables read, so a second call before a
	 * runnable runs makes both posts show the newer value.
	 */
	private String mStrViewerCount = "0";
	private String mStrLastChatContent;
	private String mStrLastChatUserName;

	private ListAdapter mChatlistAdapter;
	/**
	 * Toggled by the expand button; the bar starts collapsed.
	 */
	private boolean mExpand = false;

	RelativeLayout mFloatLayout;
	WindowManager.LayoutParams wmParams;
	WindowManager mWindowManager;

	/**
	 * Distance from the window's top-left to the touch point at ACTION_DOWN, used while dragging
	 * so the grip point stays under the finger.
	 */
	private int mMotionOffsetX;
	private int mMotionOffsetY;

	@Override
	public void onCreate() {
		super.onCreate();
		createFloatView();
	}

	@Override
	public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder returns this same service.
        return new MsgBinder();
	}

    public class MsgBinder extends Binder {
        public FloatingChatBarService getService() {
            return FloatingChatBarService.this;
        }
    }

	public void setUserCount(String userCount) {
		mStrViewerCount = userCount;
		mViewerCount.post(new Runnable() {
			@Override
			public void run() {
				// The count is shown with a fixed unit suffix appended.
				mViewerCount.setText(mStrViewerCount + "人");
			}
		});
	}

	public void addChatData(String chatData) {
		try {
			// Callable off the UI thread: the message is added to the adapter on the UI thread
			// together with the list refresh. The labels take the "content" and "fromname" keys;
			// a gift frame has neither, so it only reaches the list.
			final JSONObject jsonChatData = new JSONObject(chatData);
			mChatList.post(new Runnable() {
				@Override
				public void run() {
					ListAdapter.addData(jsonChatData);
					mChatlistAdapter.notifyDataSetChanged();
				}
			});
			if (!jsonChatData.has("content") || !jsonChatData.has("fromname")) {
				return;
			}
			// Both keys were checked above, so getString does not throw for a missing key here.
			mStrLastChatContent = jsonChatData.getString("content");
			mStrLastChatUserName = jsonChatData.getString("fromname");
			mLastChatUserContent.post(new Runnable() {
				@Override
				public void run() {
					mLastChatUserContent.setText(mStrLastChatContent);
				}
			});

			mLastChatUserName.post(new Runnable() {
				@Override
				public void run() {
					mLastChatUserName.setText(mStrLastChatUserName + ": ");
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void createFloatView() {
		wmParams = new WindowManager.LayoutParams();

		//获取WindowManagerImpl.CompatModeWrapper
		mWindowManager = (WindowManager)getApplication().getSystemService(WINDOW_SERVICE);
		//设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;

		//设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		//设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		//调整悬浮窗口
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left; on the first run
        // both default to 0.
        wmParams.x = getApplication().getSharedPreferences(savePreferenceName, MODE_PRIVATE).getInt(saveShowPosX, 0);
        wmParams.y = getApplication().getSharedPreferences(savePreferenceName, MODE_PRIVATE).getInt(saveShowPosY, 0);

		//设置悬浮窗口大小
		wmParams.width = AnchorToolApplication.dip2px(320.0F);
		// 320 by 40 dp converted to pixels; 40 dp is the starting collapsed height.
		wmParams.height = AnchorToolApplication.dip2px(40.0F);

		//获取浮动窗口视图所在布局
		mFloatLayout = (RelativeLayout)LayoutInflater.from(getApplication()).inflate(R.layout.floating_chat_bar, null);
		mWindowManager.addView(mFloatLayout, wmParams);

		// An UNSPECIFIED measure gives the header its natural height, which the expand toggle
		// later uses as the collapsed height.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		mExpandBtn = (Button)mFloatLayout.findViewById(R.id.chat_expand_btn);
		mChatList = (ListView)mFloatLayout.findViewById(R.id.chat_content_list);
		mChatbarHeader = (RelativeLayout)mFloatLayout.findViewById(R.id.chat_bar_header);
		mViewerCount = (TextView)mFloatLayout.findViewById(R.id.viewer_count);
		mLastChatUserName = (TextView)mFloatLayout.findViewById(R.id.name);
		mLastChatUserContent = (TextView)mFloatLayout.findViewById(R.id.content);

		mChatlistAdapter = new ListAdapter(this);
		mChatlistAdapter.setChatFansMedalTextColor(0xff6b6765);
        mChatList.setAdapter(mChatlistAdapter);

		//设置展开按钮点击事件
		mExpandBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding sets a fixed 240 dp height; collapsing uses the measured header height
				// rather than the initial 40 dp. updateViewLayout applies the change to the
				// window.
				mExpand = !mExpand;
				ViewGroup.LayoutParams layoutParams = mFloatLayout.getLayoutParams();
				if (mExpand) {
					mExpandBtn.setBackground(getApplication().getResources().getDrawable(R.drawable.charbar_collapse_btn));
					layoutParams.height = AnchorToolApplication.dip2px(240.0F);
				} else {
					mExpandBtn.setBackground(getApplication().getResources().getDrawable(R.drawable.chatbar_expand_btn));
					layoutParams.height = mChatbarHeader.getMeasuredHeight();
				}
				mWindowManager.updateViewLayout(mFloatLayout, layoutParams);
			}
		});

		mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int[] location = new int[2];
				// Example: window at (100,200), touch at raw (130,210) gives offset (30,10);
				// moving the finger to (300,400) places the window at (270,390).
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
			        mFloatLayout.getLocationOnScreen(location);
			        mMotionOffsetX = (int)event.getRawX() - location[0];
			        mMotionOffsetY = (int)event.getRawY() - location[1];
					break;
				case MotionEvent.ACTION_MOVE:
			        wmParams.x = (int)event.getRawX() - mMotionOffsetX;
			        wmParams.y = (int)event.getRawY() - mMotionOffsetY;
			        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
			        break;
				default:
					break;
				}

				// Not consuming the event lets the view's own click handling run.
				return false;
			}
		});

		// The empty click listener makes the layout clickable, so it takes ACTION_DOWN and keeps
		// receiving the ACTION_MOVE events the drag needs.
		mFloatLayout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFloatLayout != null) {
			// Saves the window offset (the on-screen location would add the status bar) so the next
			// onCreate can restore it.
	        getApplication().getSharedPreferences(savePreferenceName, MODE_PRIVATE).edit().putInt(saveShowPosX, wmParams.x).commit();
	        getApplication().getSharedPreferences(savePreferenceName, MODE_PRIVATE).edit().putInt(saveShowPosY, wmParams.y).commit();

			// Removing the view takes the bar off the screen; otherwise the window would stay
			// after the service ends.
			mWindowManager.removeView(mFloatLayout);
		}

	}
}
