package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.anchortooldemo.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GiftsRecordActivityTest {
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
		GitfsFragment gifts = (GitfsFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout);
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 20);
		LocalDate today = LocalDate.now();
		assertEquals(today.toString(), row(gifts.mMyAdapter, 0).date);
		assertTrue(row(gifts.mMyAdapter, 0).time.compareTo(row(gifts.mMyAdapter, 19).time) > 0);
		assertEquals(PER_DAY * today.getDayOfMonth(), gifts.mGiftInfo.cnt);

		records.findViewById(R.id.gifts_record_gifts_more).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		more.getContentView().findViewById(R.id.last_month_record).performClick();
		LocalDate from = today.minusMonths(1);
		LiveStage.await(() -> gifts.mGiftInfo.cnt == PER_DAY * (ChronoUnit.DAYS.between(from, today) + 1));
		assertEquals(20, gifts.mMyAdapter.getCount());

		pull(gifts, false);
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 40);
		assertEquals(today.toString(), row(gifts.mMyAdapter, PER_DAY - 1).date);
		assertEquals(today.minusDays(1).toString(), row(gifts.mMyAdapter, PER_DAY).date);
		pull(gifts, true);
		LiveStage.await(() -> gifts.mMyAdapter.getCount() == 20);

		records.findViewById(R.id.bean_detailed).performClick();
		LiveStage.await(() -> records.getFragmentManager().findFragmentById(R.id.fragment_layout) instanceof BeanFragment
				&& ((BeanFragment) records.getFragmentManager().findFragmentById(R.id.fragment_layout)).mMyAdapter.getCount() == 20);
	}

	private static GitfsFragment.GiftInfo.GiftsInfo row(BaseAdapter adapter, int i) {
		return (GitfsFragment.GiftInfo.GiftsInfo) adapter.getItem(i);
	}

	/** What a finger's pull down (or up) and release hands the fragment's listener. */
	@SuppressWarnings("unchecked")
	private static void pull(GitfsFragment gifts, boolean down) throws Exception {
		PullToRefreshListView view = (PullToRefreshListView) gifts.getView().findViewById(R.id.gift_detailed_pull_refresh_list);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(view);
		if (down) {
			listener.onPullDownToRefresh(view);
		} else {
			listener.onPullUpToRefresh(view);
		}
	}
}
