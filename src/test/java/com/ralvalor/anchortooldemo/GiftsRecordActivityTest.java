/*
 * Exercises the gift and bean record screens opened from the anchor's start screen, against a
 * local site whose data gives PER_DAY records per day. The first test covers the 20 newest rows,
 * the month total, switching to last month through the popup, a second page by pulling up and a
 * reset by pulling down. It then checks that the bean tab keeps the chosen month. The second test
 * points the request base at a path answered with 404, so failed loads and pulls must end their
 * spinners and a later pull must load normally.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.anchortooldemo.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GiftsRecordActivityTest {
	/**
	 * A month's total is this times the days covered: on the 10th of a month, the current-month
	 * total is 22 × 10 = 220.
	 */
	private static final int PER_DAY = 22; // stubs/data gifts.json and beans.json

	@Before
	public void setUp() throws Exception {
		LiveStage.up();
	}

	@After
	public void tearDown() {
		LiveStage.down();
	}

	@Test
	public void giftsPageRefreshAndSwitchMonthThenBeans() throws Exception {
		StartLiveActivity start = LiveStage.anchor();
		start.findViewById(R.id.anchor_gift_img).performClick();
		GiftsRecordActivity records = Stage.follow(start, GiftsRecordActivity.class);
		GiftsFragment gifts = (GiftsFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout);
		// Pages hold 20 rows, and a single day already has 22 records, so the first page is full
		// even on the 1st of the month.
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 20);
		LocalDate today = LocalDate.now();
		assertEquals(today.toString(), row(gifts.mMyAdapter, 0).date);
		// Rows run newest first, so row 0's time string sorts after row 19's.
		assertTrue(row(gifts.mMyAdapter, 0).time.compareTo(row(gifts.mMyAdapter, 19).time) > 0);
		// The current-month total counts every day from the 1st through today inclusive.
		assertEquals(PER_DAY * today.getDayOfMonth(), gifts.mGiftInfo.cnt);

		records.findViewById(R.id.gifts_record_gifts_more).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		more.getContentView().findViewById(R.id.last_month_record).performClick();
		// The assertion that follows needs the list to hold exactly the new month's first page
		// despite this scroll.
		list(gifts).getRefreshableView().scrollListBy(300); // a finger scrolls before the reply
		LocalDate from = today.minusMonths(1);
		// The range runs from the same day a month back through today inclusive, hence the +1:
		// with 30 days between, 31 days count, giving 22 × 31 = 682.
		LiveStage.await(() -> gifts.mGiftInfo.cnt == PER_DAY * (ChronoUnit.DAYS.between(from, today) + 1));
		assertEquals(20, gifts.mMyAdapter.getCount());

		// Pulling up appends the second page for 40 rows. The 22 newest rows are today's, so index
		// 21 is still today and index 22 is yesterday.
		pull(gifts, false);
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 40);
		assertEquals(today.toString(), row(gifts.mMyAdapter, PER_DAY - 1).date);
		assertEquals(today.minusDays(1).toString(), row(gifts.mMyAdapter, PER_DAY).date);
		// Pulling down reloads from the start and drops back to a single page of 20.
		pull(gifts, true);
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 20);

		records.findViewById(R.id.bean_detailed).performClick();
		// The fragment swap follows the click, so the wait needs both the bean fragment in place
		// and its first page loaded.
		LiveStage.await(() -> records.getFragmentManager().findFragmentById(R.id.fragment_layout) instanceof BeanFragment
				&& ((BeanFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout)).mMyAdapter.getCount() == 20);
		BeanFragment beans = (BeanFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout);
		assertEquals(PER_DAY * (ChronoUnit.DAYS.between(from, today) + 1), beans.mBeanInfo.cnt); // still last month
		records.findViewById(R.id.gifts_record_gifts_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cur_month_record).performClick();
		// Mirrors the gifts check: the switch back to the current month must win over a scroll
		// made before the reply.
		list(beans).getRefreshableView().scrollListBy(300);
		LiveStage.await(() -> beans.mBeanInfo.cnt == PER_DAY * today.getDayOfMonth());
	}

	@Test
	public void failedLoadAndPullsEndAndAskAgain() throws Exception {
		// The base URL is a static field, so the original is kept and restored between the failing
		// and succeeding phases.
		String api = AnchorToolApplication.RALVALOR_REQUEST_HTTP;
		StartLiveActivity start = LiveStage.anchor();
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = api + "down/"; // the site answers 404
		start.findViewById(R.id.anchor_gift_img).performClick();
		GiftsRecordActivity records = Stage.follow(start, GiftsRecordActivity.class);
		GiftsFragment gifts = (GiftsFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout);
		// Even when the first load fails, the loading view must end up hidden.
		LiveStage.await(() -> gifts.mLoadingView.getVisibility() == View.GONE);
		// A failed pull-down must still leave the refreshing state.
		PullToRefreshListView giftList = pull(gifts, true);
		LiveStage.await(() -> !giftList.isRefreshing());
		records.findViewById(R.id.gifts_record_gifts_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.last_month_record).performClick();

		// With the base restored, opening the bean tab must load a normal first page.
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = api;
		records.findViewById(R.id.bean_detailed).performClick();
		LiveStage.await(() -> records.getFragmentManager().findFragmentById(R.id.fragment_layout) instanceof BeanFragment
				&& ((BeanFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout)).mMyAdapter.getCount() == 20);
		BeanFragment beans = (BeanFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout);
		// A failing pull-up must end refreshing. The later successful pull then reaching exactly
		// 40 shows the failed one added no rows.
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = api + "down/";
		PullToRefreshListView beanList = pull(beans, false);
		LiveStage.await(() -> !beanList.isRefreshing());
		AnchorToolApplication.RALVALOR_REQUEST_HTTP = api;
		pull(beans, false);
		LiveStage.await(() -> beans.mMyAdapter.getCount() == 40);
		LocalDate today = LocalDate.now();
		assertEquals(today.toString(), ((BeanFragment.BeanInfo.BeanInfos) beans.mMyAdapter.getItem(PER_DAY - 1)).date);
		assertEquals(today.minusDays(1).toString(), ((BeanFragment.BeanInfo.BeanInfos) beans.mMyAdapter.getItem(PER_DAY)).date);
	}

	private static GiftsFragment.GiftInfo.GiftsInfo row(BaseAdapter adapter, int i) {
		return (GiftsFragment.GiftInfo.GiftsInfo) adapter.getItem(i);
	}

	/**
	 * Takes the fragment root's first child as its pull-to-refresh list, so a layout that puts
	 * anything before it breaks this cast.
	 */
	private static PullToRefreshListView list(Fragment fragment) {
		return (PullToRefreshListView) ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	/** What a finger's pull down (or up) and release does: the list shows refreshing and calls the fragment's listener. */
	private static PullToRefreshListView pull(Fragment fragment, boolean down) throws Exception {
		// mCurrentMode tells the library which end was pulled. Setting the REFRESHING state shows
		// the refreshing header, and the boolean array fills setState's varargs parameter with one
		// true value.
		PullToRefreshListView view = list(fragment);
		ReflectionHelpers.setField(PullToRefreshBase.class, view, "mCurrentMode",
				down ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.PULL_FROM_END);
		ReflectionHelpers.callInstanceMethod(PullToRefreshBase.class, view, "setState",
				ClassParameter.from(PullToRefreshBase.State.class, PullToRefreshBase.State.REFRESHING),
				ClassParameter.from(boolean[].class, new boolean[] {true}));
		// The fragment's OnRefreshListener2 is read from the private field, so the fragment must
		// have registered it before a pull is faked.
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		if (down) {
			listener.onPullDownToRefresh(view);
		} else {
			listener.onPullUpToRefresh(view);
		}
		return view;
	}
}
