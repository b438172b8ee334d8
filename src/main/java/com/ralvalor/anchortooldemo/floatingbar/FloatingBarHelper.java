package com.ralvalor.anchortooldemo.floatingbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralvalor.anchortooldemo.ChatServer;

/**
 * Static glue that binds FloatingChatBarService and routes ChatServer chat messages and online
 * counts to it. Only one context is held at a time.
 */
public class FloatingBarHelper {
	private static Context mContext = null;
	private static FloatingChatBarService mService = null;

    private static ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((FloatingChatBarService.MsgBinder)service).getService();
        }
    };

    public static void setup(Context context) {
    	mContext = context;

    	Intent intent = new Intent(mContext, FloatingChatBarService.class);
		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// Replaces any existing receiver. StreamingBaseActivity.onDestroy sets it back to null.
		ChatServer.getInstance().setChatMsgReceiver(new ChatServer.OnChatMsgReceiver() {
			@Override
			public void onReceiver(String msg) {
				// the service may not be bound yet
				if (mService != null) {
					mService.addChatData(msg);
				}
			}
		});

		ChatServer.getInstance().setOnChangeOnlineCallback(new ChatServer.OnChangeOnlineCallback() {
			@Override
			public void onGetOnLine(String count) {
				if (mService != null) {
					mService.setUserCount(count);
				}
			}
		});
    }

    public static void teardown() {
    	// Makes a repeated teardown a no-op; unbindService throws for a connection that is not
    	// registered. The unbound service is dropped so chat no longer reaches its removed views.
    	if (mContext != null) {
    		mContext.unbindService(mServiceConnection);
    		mContext = null;
    		mService = null;
    	}
    }
}
