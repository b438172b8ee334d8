/*
 * Shows the user's gift log for a date range as a pull-to-refresh list grouped under date headers.
 * getGiftRecordInfo sends the current stime, etime, nums and start fields. Its response handler
 * reads count and the two pull flags to decide whether the page replaces mList or is added to its
 * end, and ends the pull animation through handler. The pull listeners and changeMonth only set
 * those fields and call it again. MyAdapter reads mList directly, so new rows appear once the list
 * reference is replaced and notifyDataSetChanged is called.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

/**
 * Gift records from startTime to endTime, requested 20 rows at a time. Pull down reloads the first
 * page and pull up appends the next one.
 */
public class GiftsFragment extends Fragment {
	private Context context;
	private PullToRefreshListView mGiftPullRefreshList;
	private ListView actualListView;
	/**
	 * The page most recently appended by a pull-up.
	 */
	private List<GiftInfo.GiftsInfo> mChildList;
	private final int PULL_DOWN_TO_REFRESH = 0;
	private final int PULL_UP_TO_REFRESH = 1;
	/**
	 * Read by MyAdapter on every call; onSuccess may swap it for a new list rather than edit it.
	 */
	private List<GiftInfo.GiftsInfo> mList = new ArrayList<GiftInfo.GiftsInfo>();
	private View mRootView;
	MyAdapter mMyAdapter = null;
	/**
	 * Dates are sent as yyyy-MM-dd. endTime is fixed when the fragment is created. Only startTime
	 * changes later, through changeMonth.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private Date today = new Date(System.currentTimeMillis());
	private String endTime = mDateFormat.format(today);
	/**
	 * Calls an instance method while fields are being set up, so the first request covers day 1 of
	 * this month up to today.
	 */
	private String startTime = mDateFormat
			.format(this.getThisMonth());

	/**
	 * Paging state: nums is the page size, startPos is the offset sent as start, and count is the
	 * number of pull-ups since the last reset.
	 */
	private int nums = 20;
	private int startPos = 0;
	private int count = 0;

	/**
	 * Set by the pull listeners and cleared by handler after the response, so onSuccess knows
	 * which pull it is answering.
	 */
	private boolean isPullUpToRefresh = false;
	private boolean isPullDownRefresh = false;
	TextView mLoadingView;

	@Override
	public void onAttach(Activity activity) {
		// Kept for MyAdapter's inflater in onCreateView.
		context = getActivity();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.gifts_detailed_frament,
				container, false);

		mLoadingView = (TextView) mRootView
				.findViewById(R.id.gift_loading);
		mLoadingView.setVisibility(View.VISIBLE);
		// This request starts before the adapter is set, so its onSuccess relies on running after
		// onCreateView has returned.
		getGiftRecordInfo();
		mGiftPullRefreshList = (PullToRefreshListView) mRootView
				.findViewById(R.id.gift_detailed_pull_refresh_list);
		// BOTH turns on pull-down and pull-up.
		mGiftPullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		mGiftPullRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						isPullDownRefresh = true;
						// Back to the first page. onSuccess then replaces the list instead of
						// appending to it.
						count = 0;
						nums = 20;
						startPos = 0;
						getGiftRecordInfo();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						isPullUpToRefresh = true;
						// The offset grows by one page per pull-up. After the third pull-up, count
						// is 3 and start is 60.
						count++;
						nums = 20;
						startPos = count * 20;
						getGiftRecordInfo();
					}

				});
		actualListView = mGiftPullRefreshList.getRefreshableView();
		actualListView.setDivider(null);
		mMyAdapter = new MyAdapter(context);
		actualListView.setAdapter(mMyAdapter);

		return mRootView;
	}

	/**
	 * Switches between this month and last month and restarts at page one. The loading text stays
	 * visible until the response replaces the list or fails.
	 */
	public void changeMonth(boolean isCur) {
		if(isCur) {
			startTime = mDateFormat.format(this.getThisMonth());
		} else {
			startTime = mDateFormat.format(this.getLastMonth());
		}
		// Not shown yet: onCreateView loads the first page with this startTime.
		if (mLoadingView == null) return;
		mLoadingView.setVisibility(View.VISIBLE);
		startPos = 0;
		count = 0;
		if(mList != null) mList.clear();
		// Clearing mList and notifying first empties the view while the new month loads.
		mMyAdapter.notifyDataSetChanged();
		getGiftRecordInfo();
	}

	/**
	 * Ends the pull animation and clears the flag that matches the finished direction.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PULL_DOWN_TO_REFRESH:
				mGiftPullRefreshList.onRefreshComplete();
				isPullDownRefresh = false;
				break;
			case PULL_UP_TO_REFRESH:
				mGiftPullRefreshList.onRefreshComplete();
				isPullUpToRefresh = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends whatever the paging and date fields hold at the time of the call, so callers set those
	 * fields first. The sid token comes from the shared AnchorInfo.
	 */
	public void getGiftRecordInfo() {
		String url = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/user/log.giftget";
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
					// Kept in the field; each branch below calls getGiftList again and gets a
					// fresh list.
					mGiftInfo = new GiftInfo(responseObject);
					// First load or month change: count is 0 and no pull-down is running, so this
					// page replaces the list.
					if (count == 0 && !isPullDownRefresh) {
						mList = mGiftInfo.getGiftList();
						mMyAdapter.notifyDataSetChanged();
						mLoadingView.setVisibility(View.GONE);
					}
					if (isPullUpToRefresh) {
						// mChildList was already copied into mList by addAll, so clearing it
						// removes no rows from mList.
						if (mChildList != null) {
							mChildList.clear();
						}
						mChildList = mGiftInfo.getGiftList();
						mList.addAll(mChildList);
						mMyAdapter.notifyDataSetChanged();
						Message message = new Message();
						message.what = PULL_UP_TO_REFRESH;
						// Sent through the handler, so the refresh ends after
						// notifyDataSetChanged.
						handler.sendMessageDelayed(message, 0);
					}
					if (isPullDownRefresh) {
						// The old list object is emptied before the new one replaces it; MyAdapter
						// reads the new reference after notifyDataSetChanged.
						mList.clear();
						mList = mGiftInfo.getGiftList();
						mMyAdapter.notifyDataSetChanged();
						Message message = new Message();
						message.what = PULL_DOWN_TO_REFRESH;
						handler.sendMessageDelayed(message, 0);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// A parse or other error is handled as a failed request: the loading text goes
					// and a pull-up's count is rolled back.
					onFailure(statusCode, headers, responseBody, e);
				}
			}

			/**
			 * The page is not shown: the loading text goes, the pull ends, and the next pull-up asks
			 * for the same page again.
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mLoadingView.setVisibility(View.GONE);
				if (isPullUpToRefresh) {
					// Example: the third pull-up sets count to 3 and start to 60. If it fails,
					// count goes back to 2, and the next pull-up again works out 3 and 60.
					count--;
					handler.sendEmptyMessage(PULL_UP_TO_REFRESH);
				}
				if (isPullDownRefresh) {
					handler.sendEmptyMessage(PULL_DOWN_TO_REFRESH);
				}
			}
		});
	}

	/**
	 * Holds the four text views of one row, so getView skips findViewById on recycled rows.
	 */
	public final class ViewHolder {
		public TextView mDate;
		public TextView mGiftNickName;
		public TextView mGiftName;
		public TextView mGiftTime;
	}

	GiftInfo mGiftInfo = null;

	/**
	 * Wraps one response; getGiftList reads data.cnt and data.logs from it.
	 */
	class GiftInfo {
		int cnt;
		JSONObject json;
		GiftsInfo giftsInfo;

		public GiftInfo(JSONObject jsonObject) {
			this.json = jsonObject;
		}

		/**
		 * Builds a new list on each call and stores cnt. On a JSON error it returns the rows
		 * parsed so far.
		 */
		public ArrayList<GiftsInfo> getGiftList() {
			ArrayList<GiftsInfo> giftList = new ArrayList<GiftsInfo>();
			try {
				JSONObject dataObject = this.json.getJSONObject("data");
				this.cnt = dataObject.getInt("cnt");
				JSONArray logs = dataObject.getJSONArray("logs");

				for (int i = 0; i < logs.length(); ++i) {
					// A new object on each pass, so the rows in giftList are distinct even though
					// the field is reused.
					giftsInfo = new GiftsInfo();
					String dateline = logs.getJSONObject(i).getString(
							"dateline");
					// dateline is split at its first space, so "D T" gives date "D" and time " T"
					// with a leading space. A dateline with no space makes substring throw
					// StringIndexOutOfBoundsException. That is not a JSONException, so it reaches
					// the handler in onSuccess.
					giftsInfo.date = dateline.substring(0,
							dateline.indexOf(" "));
					giftsInfo.time = dateline.substring(dateline.indexOf(" "));
					giftsInfo.count = logs.getJSONObject(i).getInt("count");
					giftsInfo.name = logs.getJSONObject(i).getString("name");
					giftsInfo.nickname = logs.getJSONObject(i).getString(
							"nickname");
					giftList.add(giftsInfo);
				}

				return giftList;

			} catch (JSONException e) {
				e.printStackTrace();
				return giftList;
			}
		}

		/**
		 * One row: date and time split from dateline, plus the gift name, count and sender
		 * nickname.
		 */
		class GiftsInfo {
			String date;
			String time;
			int count;
			String name;
			String nickname;
		}
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the mList field on each call, so a replaced list is seen after
			// notifyDataSetChanged.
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
			// Views are recycled: a holder is built only for a new view and kept in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gifts_listview, null);
				holder.mDate = (TextView) convertView
						.findViewById(R.id.gifts_detailed_date);
				holder.mGiftNickName = (TextView) convertView
						.findViewById(R.id.gifts_nickname);
				holder.mGiftName = (TextView) convertView
						.findViewById(R.id.gifts_name);
				holder.mGiftTime = (TextView) convertView
						.findViewById(R.id.gifts_time);
				holder.mDate.setTag(Integer.valueOf(position));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The date header shows only on the first row of each date, so rows need to arrive
			// grouped by date.
			if (position > 0) {
				// Both branches set visibility, because a recycled row may still have its header
				// hidden from earlier use. Example: dates D1, D1, D2 show headers on rows 0 and 2.
				if (mList.get(position).date.equals(mList.get(position - 1).date)) {
					holder.mDate.setVisibility(View.GONE);
				} else {
					holder.mDate.setText(mList.get(position).date);
					holder.mDate.setVisibility(View.VISIBLE);
				}
			} else {
				holder.mDate.setText(mList.get(position).date);
				holder.mDate.setVisibility(View.VISIBLE);
			}
			holder.mGiftNickName.setText(mList.get(position).nickname);
			// Name, then x, then the count: name a with count 2 reads ax2.
			holder.mGiftName
					.setText(mList.get(position).name + "x" + mList.get(position).count);
			holder.mGiftTime.setText(mList.get(position).time);
			return convertView;
		}
	}
	/**
	 * Returns day 1 of the current month at the current time of day.
	 */
	private long getThisMonth() {
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		// Setting MONTH to its own value changes nothing; only the day moves. On day 15 at 10:00
		// this gives day 1 at 10:00, and only the date part is sent.
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Returns one month before now; in January this gives December of the previous year.
	 */
	private long getLastMonth() {
		Calendar calendar = Calendar.getInstance();
		// Unlike getThisMonth, this keeps the day of the month, so startTime is not day 1. From
		// day 31, when the previous month has 30 days, add clamps to day 30.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}
}
