/*
 * Throttles incoming chat messages before they reach the live-streaming list. onReceiver weighs
 * each message by the time since the previous one and queues it in mInQueue. A background thread
 * moves messages to mOutQueue, dropping more closely spaced ones the larger that backlog grows,
 * and notifies mMessageHandler at most every 20 ms. The handler adds one message to ListAdapter
 * and refreshes LiveStreamingActivity's adapter on its UI thread. The queues and mTime are static,
 * so all instances share them.
 */
package com.ralvalor.anchortooldemo;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class Nervenet implements ChatServer.OnChatMsgReceiver {
	private final int HandlerMessageBase = 0;
	private final int HMSender = HandlerMessageBase + 1;
	private final long LevelLow = 20;
	private final long LevelMid = 60;
	private final long LevelHigh = 120;

	private static TextNerQueue mInQueue = new TextNerQueue(500);
	private static TextNerQueue mOutQueue = new TextNerQueue(200);
	private static long mTime = System.currentTimeMillis(); 
	public Nervenet() {
		new DispatchThread().start();
	}

	@Override
	public void onReceiver(String msg) {
		long currentTime = System.currentTimeMillis();
		//权值为距上一条消息的时间间隔（以10秒为单位）
		double weight = (double)(currentTime - mTime) / 10000;
		mInQueue.put(msg, weight);
		mTime =  currentTime;
	}
	private class DispatchThread extends Thread {
		public boolean isRun = false;
		private long mDispatchTime = System.currentTimeMillis();
		/**
		 * Each pass takes one message. It reaches mOutQueue only if its weight beats the threshold
		 * for the current backlog: under 20 every message passes, under 60 it needs over 0.03 (a
		 * gap over 300 ms), under 120 over 0.08, otherwise over 0.1. Messages that fail the
		 * threshold are dropped.
		 */
		private void assign() {
			if(isRun) {
				long outCount = mOutQueue.getCount();
				QueueObject o ;
				if(outCount < LevelLow) {		//若送出队列积压的消息元素少于LevelLow，直接将输入队列头部的消息从零电平送出
					o = mInQueue.get();
					if(o != null) {
						mOutQueue.put(o);
					}
				} else if(outCount < LevelMid) {
					o = mInQueue.get();			 //否则检查权值过滤电平是否大于0，大于零将消息放入发送队列
					if(o != null && (o.weight - 0.03) > 0) {
						mOutQueue.put(o);
					}
				} else if(outCount < LevelHigh) {
					o = mInQueue.get();
					if(o != null && (o.weight - 0.08) > 0) {
						mOutQueue.put(o);
					}
				} else {
					o = mInQueue.get();
					if(o != null && o.weight > 0.1) {
						mOutQueue.put(o);
					}
				}
				long elapsed = System.currentTimeMillis() - mDispatchTime;
				if(elapsed >= 20) {	//距离上次发送足够长时间，通知Handler从发送队列取出一条消息处理
					Message message = new Message();
					message.what = HMSender;
					mMessageHandler.sendMessage(message);
					mDispatchTime = System.currentTimeMillis();
				}
			}
		}
		@Override
		public void run() {
			isRun = true;
			int waitspace = 5;
			while(isRun) {
				assign();
				try {
					// With a 5 ms sleep, up to four passes run per 20 ms notification, and each
					// notification moves only one message out.
					sleep(waitspace);
				} catch (InterruptedException e) {
					// Interruption ends the loop.
					isRun = false;
				}
			}
		}
	}
	/**
	 * Built with no Looper argument, so it handles messages on the Looper of the thread that
	 * constructs Nervenet.
	 */
	private final Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case HMSender:
				if(!mOutQueue.isEmpty()) {
					QueueObject out = mOutQueue.get();
					if(out != null && out.item != null) {
						JSONObject json;
						try {		
							json = new JSONObject(out.item.toString());			
							ListAdapter.addData(json);
							LiveStreamingActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LiveStreamingActivity.mAdapter.notifyDataSetChanged();
									
								}
				            });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	};
}
