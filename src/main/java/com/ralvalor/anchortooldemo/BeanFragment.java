/*
 * Shows a paged list of bean transactions for a date range, fetched 20 entries at a time and drawn
 * by MyAdapter. onCreateView starts the first load. Pulling down reloads the first page, pulling
 * up requests the next one, and changeMonth moves the range start and reloads. Each getBeanInfo
 * call sends an asynchronous request; its success callback parses the reply through BeanInfo and
 * either replaces or extends mList, which the adapter reads directly. The two pull flags select
 * that branch and are cleared only through the handler once the pull ends.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeanFragment extends Fragment {
	
	private Context context;
	private PullToRefreshListView mBeanPullToRefreshListView;
	private ListView actualListView;
	private View mRootView;
	private TextView mLoadingView;
	private final int PULL_DOWN_TO_REFRESH = 0;
	private final int PULL_UP_TO_REFRESH = 1;
	private boolean isPullDownToRefresh;
	private boolean isPullUpToRefresh;
	private final String TEXT_COLOR_BLACK = "#000000";
	private final String TEXT_COLOR_BLUE = "#0da2f5";
	MyAdapter mMyAdapter = null;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Date today = new Date(System.currentTimeMillis());
	/**
	 * Both bounds are formatted once, when the fragment is created, so endTime stays at that day
	 * for the fragment's lifetime; only changeMonth changes startTime later.
	 */
	private String endTime = mDateFormat.format(today);
	private String startTime = mDateFormat.format(getThisMonth());
	BeanInfo mBeanInfo = null;
	/**
	 * Page size and offset sent with each request; count is the zero-based page index that
	 * startPos is derived from.
	 */
	private int nums = 20;
	private int startPos = 0;
	private int count = 0;
	private List<BeanInfo.BeanInfos> mChildList;
	private List<BeanInfo.BeanInfos> mList = new ArrayList<BeanInfo.BeanInfos>();
	private boolean isCurMonth = true;
	
	/**
	 * Runs after the list has been updated: it ends the pull animation and only then clears the
	 * flag, so the success callback still sees the flag and takes the pull branch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PULL_DOWN_TO_REFRESH:
				mBeanPullToRefreshListView.onRefreshComplete();
				isPullDownToRefresh = false;
				break;

			case PULL_UP_TO_REFRESH:
				mBeanPullToRefreshListView.onRefreshComplete();
				isPullUpToRefresh = false;
				break;
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		context = getActivity();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.bean_detailed_fragment, container, false);
		mLoadingView = (TextView)mRootView.findViewById(R.id.bean_loading);
		mLoadingView.setVisibility(View.VISIBLE);
		// The request is asynchronous and its callbacks post back to this thread, so the list view
		// and adapter set up below exist before any response is handled.
		getBeanInfo();
		mBeanPullToRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.bean_detailed_pull_refresh_list);
		mBeanPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mBeanPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isPullDownToRefresh = true;
						count = 0;
						nums = 20;
						startPos = 0;
						getBeanInfo();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isPullUpToRefresh = true;
						// Moves to the next page: three pull-ups from a fresh list give count 3
						// and startPos 60.
						count++;
						startPos = count * 20;
						nums = 20;
						getBeanInfo();
					}
				});
		actualListView = mBeanPullToRefreshListView.getRefreshableView();
		actualListView.setDivider(null);
		mMyAdapter = new MyAdapter(context);
		actualListView.setAdapter(mMyAdapter);
		return mRootView;
	}
	
	
	/**
	 * Sets the new range start to the 1st of this month or to the result of getLastMonth. Once the
	 * view exists, it empties the list, shows the loading text and reloads from offset 0, and the
	 * first-load branch of onSuccess fills the list.
	 */
	public void changeMonth(boolean isCurMonth) {
		if(isCurMonth) {
			startTime = mDateFormat.format(getThisMonth());
		} else {
			startTime = mDateFormat.format(getLastMonth());
		}
		// Not shown yet: onCreateView loads the first page with this startTime.
		if (mLoadingView == null) return;
		mLoadingView.setVisibility(View.VISIBLE);
		startPos = 0;
		count = 0;
		if (mList != null) mList.clear();
		mMyAdapter.notifyDataSetChanged();
		getBeanInfo();
	}
	
	/**
	 * Sends the date range, the page size and the offset, with the shared anchor's userToken as
	 * sid, so AnchorToolApplication.anchorInfo must already be set.
	 */
	public void getBeanInfo() {
			String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP + "api/user/log.bean";
			RequestParams params = new RequestParams();
			params.put("stime", startTime);
			params.put("etime", endTime);
			params.put("nums", nums);
			params.put("start", startPos);
			params.put("sid", AnchorToolApplication.getAnchorInfo().userToken);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						String response = new String(responseBody, "UTF-8");
						JSONObject responseObject = new JSONObject(response);
						mBeanInfo = new BeanInfo(responseObject);
						// Only a load made outside a pull with count 0 lands here, since a pull-up
						// always leaves count at 1 or more. That covers the first load and a
						// changeMonth reload, and both replace the list outright.
						if (count == 0 && !isPullDownToRefresh) {
							mList = mBeanInfo.getBeanList();
							mMyAdapter.notifyDataSetChanged();
							mLoadingView.setVisibility(View.GONE);
						}
						if (isPullUpToRefresh) {
							// addAll copied the previous page's entries into mList, so clearing
							// the old page list here does not remove them from the display.
							if (mChildList !=  null)mChildList.clear();
							mChildList = mBeanInfo.getBeanList();
							mList.addAll(mChildList);
							mMyAdapter.notifyDataSetChanged();
							// The handler processes this message after the callback returns, which
							// ends the pull and resets the flag.
							Message message = new Message();
							message.what = PULL_UP_TO_REFRESH;
							handler.sendMessageDelayed(message, 0);
						}
						if (isPullDownToRefresh) {
							// The adapter reads the mList field on every call, so swapping in the
							// fresh page is enough for notifyDataSetChanged to show it.
							mList.clear();
							mList = mBeanInfo.getBeanList();
							mMyAdapter.notifyDataSetChanged();
							Message message = new Message();
							message.what = PULL_DOWN_TO_REFRESH;
							handler.sendMessageDelayed(message, 0);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse error is routed to onFailure, so a bad reply during a pull-up
						// also steps count back.
						onFailure(statusCode, headers, responseBody, e);
					}
				}

				/**
				 * The page is not shown: the loading text goes, the pull ends, and the next pull-up
				 * asks for the same page again.
				 */
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					mLoadingView.setVisibility(View.GONE);
					if (isPullUpToRefresh) {
						count--;
						handler.sendEmptyMessage(PULL_UP_TO_REFRESH);
					}
					if (isPullDownToRefresh) {
						handler.sendEmptyMessage(PULL_DOWN_TO_REFRESH);
					}
				}
			});
	}
	
	/**
	 * Keeps the current year and time of day and moves to day 1. Setting MONTH to its own value
	 * changes nothing, so a call made on any day returns the 1st of the current month, which
	 * startTime then formats as a date only.
	 */
	private long getThisMonth() {
		Calendar calendar = Calendar.getInstance();
		int thisMonth = calendar.get(Calendar.MONTH);
		calendar.set(Calendar.MONTH, thisMonth);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
		
	}
	
	/**
	 * Goes back one month and keeps the time; a day the month lacks becomes its last day, and in
	 * January this gives December of the previous year.
	 */
	private long getLastMonth() {
		Calendar calendar =	Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Holds one parsed reply. Each getBeanList call builds a new list from it and refreshes cnt.
	 */
	class BeanInfo {
		JSONObject jsonObject;
		BeanInfos beanInfos;
		int cnt;
		
		public BeanInfo(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}
		
		public ArrayList<BeanInfos> getBeanList() {
			ArrayList<BeanInfos> list = new ArrayList<BeanInfos>();
			try {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				cnt = dataObject.getInt("cnt");
				JSONArray logs = dataObject.getJSONArray("logs");
				// A JSONException in any entry ends the loop, and the entries already parsed are
				// still returned; a missing data object gives an empty list.
				for (int i = 0; i < logs.length(); i++) {
					beanInfos = new BeanInfos();
					// "dateline" holds the date and the time separated by a space
					String dateline = logs.getJSONObject(i).getString("dateline");
					// Splits at the first space: for "A B", date is "A" and time is " B", keeping
					// the leading space.
					beanInfos.date = dateline.substring(0, dateline.indexOf(" "));
					beanInfos.time = dateline.substring(dateline.indexOf(" "));
					beanInfos.count = logs.getJSONObject(i).getInt("count");
					beanInfos.action = logs.getJSONObject(i).getInt("action");
					beanInfos.channelDesc = logs.getJSONObject(i).getString("channelDesc");
					beanInfos.orderid = logs.getJSONObject(i).getString("orderid");
					beanInfos.after = logs.getJSONObject(i).getInt("after");
					list.add(beanInfos);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return list;
		}
		
		/**
		 * One log entry. The adapter shows action 1 as income and any other value as expenditure,
		 * shows count as the amount and shows after in parentheses.
		 */
		class BeanInfos {
			String date;
			String time;
			int count;
			int action;
			String channelDesc;
			String orderid;
			int after;
		}
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private String actionText;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and their six TextViews cached in a ViewHolder tag. Recycled
			// rows reuse those views, so everything set below must be set on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bean_listview, null);
				holder.mBeanDate = (TextView) convertView.findViewById(R.id.bean_detailed_date);
				holder.mBeanChannelDesc = (TextView) convertView.findViewById(R.id.bean_channel_desc);
				holder.mBeanTime = (TextView) convertView.findViewById(R.id.bean_time);
				holder.mBeanActionAndCount = (TextView) convertView.findViewById(R.id.bean_action_and_count);
				holder.mBeanOrderid = (TextView) convertView.findViewById(R.id.bean_orderid);
				holder.mBeanAfter = (TextView) convertView.findViewById(R.id.bean_after);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Color and label are reset on each bind because rows are recycled. Action 1 shows
			// "收入" in blue, anything else shows "支出" in black, and a count of 5 with action 1
			// reads "收入x5".
			if(mList.get(position).action == 1) {
				actionText = "收入";
				holder.mBeanActionAndCount.setTextColor(Color.parseColor(TEXT_COLOR_BLUE));
			} else {
				actionText = "支出";
				holder.mBeanActionAndCount.setTextColor(Color.parseColor(TEXT_COLOR_BLACK));
			}
			// the date header is shown only for the first entry of each day
			if(position > 0) {
				// Both visibility states are set explicitly, since a recycled row may have had its
				// header hidden or shown before.
				if(mList.get(position).date.equals(mList.get(position - 1).date)) {
					holder.mBeanDate.setVisibility(View.GONE);
				} else {
					holder.mBeanDate.setText(mList.get(position).date);
					holder.mBeanDate.setVisibility(View.VISIBLE);
				}
			} else {
				
				holder.mBeanDate.setText(mList.get(position).date);
				holder.mBeanDate.setVisibility(View.VISIBLE);
			}
			holder.mBeanChannelDesc.setText(mList.get(position).channelDesc);
			holder.mBeanTime.setText(mList.get(position).time);
			holder.mBeanActionAndCount.setText(actionText + "x" + mList.get(position).count);
			holder.mBeanOrderid.setText(mList.get(position).orderid);
			holder.mBeanAfter.setText("(" + mList.get(position).after +")");
			return convertView;
		}
	}
	
	/**
	 * Caches a row's text views so that getView skips findViewById when a row is reused.
	 */
	public final class ViewHolder {
		public TextView mBeanChannelDesc;
		public TextView mBeanTime;
		public TextView mBeanDate;
		public TextView mBeanActionAndCount;
		public TextView mBeanOrderid;
		public TextView mBeanAfter;
	}
	
}
