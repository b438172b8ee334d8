/*
 * Shows an anchor's records in two tabs, gift records and bean details, each a fragment placed in
 * one container, with a bottom popup choosing the current or the previous month. Clicks on the
 * back button, both tabs and the more button all go through one listener dispatched by view id.
 * isCurMonth is the shared month choice: setSelect hands it to each new fragment, and the popup
 * pushes changes to both fragment fields. The popup is rebuilt on every open and dims the window
 * until it closes.
 */
package com.ralvalor.anchortooldemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.anchortooldemo.R;

@SuppressLint("CommitTransaction")
public class GiftsRecordActivity extends Activity {
	private ImageView mBackImage;
	private TextView mTitleText;
	private TextView mGiftsDetailed;
	private TextView mBeanDetailed;
	private ImageButton mMoreImage;
	private PopupWindow popupWindow;
	/**
	 * Tab ids understood by setSelect; any other value changes nothing.
	 */
	private final int SELECTED_GIFT = 1;
	private final int SELECTED_BEAN = 2;
	private final String TEXT_COLOR_WHITE = "#ffffff";
	private final String TEXT_COLOR_BLUE = "#0da2f5";
	private GiftsFragment mGiftsFragment = null;	  //礼物记录fragment
	private BeanFragment mBeanFragment = null;	  //豆子明细fragment
	/**
	 * True for the current month, false for last month; kept across tab switches because setSelect
	 * passes it to each newly created fragment.
	 */
	private boolean isCurMonth = true;
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifts_record);
		mBackImage = (ImageView) findViewById(R.id.gifts_record_back);
		mBackImage.setOnClickListener(mOnClickListener);
		mTitleText = (TextView) findViewById(R.id.gifts_record_title);
		TextPaint textPaint = mTitleText.getPaint();
		textPaint.setFakeBoldText(true);
		mGiftsDetailed = (TextView) findViewById(R.id.gifts_detailed);
		mGiftsDetailed.setOnClickListener(mOnClickListener);
		mBeanDetailed = (TextView) findViewById(R.id.bean_detailed);
		mBeanDetailed.setOnClickListener(mOnClickListener);
		mMoreImage = (ImageButton) findViewById(R.id.gifts_record_gifts_more);
		mMoreImage.setOnClickListener(mOnClickListener);
		//set first show item ,it is set to "礼物记录"
		setSelect(SELECTED_GIFT);
	}

	/**
	 * A field initializer, so it exists before onCreate registers it on the four views; ids not
	 * listed fall to default and are ignored.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gifts_record_back:
				GiftsRecordActivity.this.finish();
				break;
			case R.id.gifts_record_gifts_more:
				// A new PopupWindow replaces the field on every click, and showAtLocation places
				// it at the bottom of the window that holds v.
				initPopWindow();
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.gifts_detailed:
				setSelect(SELECTED_GIFT);
				break;
			case R.id.bean_detailed:
				setSelect(SELECTED_BEAN);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Restyles both tabs and swaps in a newly created fragment, so every switch reloads that list
	 * from its first page of the chosen month. mGiftsFragment and mBeanFragment hold the latest
	 * instances. The one not shown is not cleared.
	 */
	private void setSelect(int tab){
		switch (tab) {
		case SELECTED_GIFT:
			mGiftsDetailed.setBackgroundResource(R.drawable.gifts_detailed_selected);
			mGiftsDetailed.setTextColor(Color.parseColor(TEXT_COLOR_WHITE));
			
			mBeanDetailed.setBackgroundResource(R.drawable.bean_detailed_unselected);
			mBeanDetailed.setTextColor(Color.parseColor(TEXT_COLOR_BLUE));
			
			//gift fragment
				mGiftsFragment = new GiftsFragment();
				// The month is set on the fragment before the transaction is committed.
				mGiftsFragment.changeMonth(isCurMonth);
				// replace removes the fragment currently in fragment_layout, so only the chosen
				// tab's fragment stays attached.
				getFragmentManager().beginTransaction().replace(R.id.fragment_layout, mGiftsFragment)
				.commit();  	
			break;
			
		case SELECTED_BEAN:
			mGiftsDetailed.setBackgroundResource(R.drawable.gifts_detailed_unselected);
			mGiftsDetailed.setTextColor(Color.parseColor(TEXT_COLOR_BLUE));
			
			mBeanDetailed.setBackgroundResource(R.drawable.bean_detailed_selected);
			mBeanDetailed.setTextColor(Color.parseColor(TEXT_COLOR_WHITE));// bean fragment
			mBeanFragment = new BeanFragment();
			mBeanFragment.changeMonth(isCurMonth);
			getFragmentManager().beginTransaction().replace(R.id.fragment_layout, mBeanFragment)
			.commit();	
			break;
		}
	}
	
	protected void initPopWindow() {
        View popView = LayoutInflater.from(this).inflate(R.layout.gifts_record_more, null, false);
        // 创建一个PopuWidow对象
        popupWindow = new PopupWindow(popView,
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);

        // 弹出时背景变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 70% while the popup shows. Each popup button sets alpha back
        // to 1 before dismissing, and so does a dismiss by a touch outside or the back key.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        TextView curMonth = (TextView) popView.findViewById(R.id.cur_month_record);
        TextView lastMonth = (TextView)popView.findViewById(R.id.last_month_record);
        TextView cancel = (TextView)popView.findViewById(R.id.record_more_dismiss);
        curMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The month is stored first, so a tab switch after closing still uses it.
            	isCurMonth = true;
            	if(mGiftsFragment != null) mGiftsFragment.changeMonth(isCurMonth);
            	if(mBeanFragment != null) mBeanFragment.changeMonth(isCurMonth);
            	// Checks the popup is still open; alpha is restored here and again by the dismiss
            	// listener that dismiss() triggers, and the field is cleared so the next open
            	// builds a fresh popup.
            	if ((popupWindow != null) && popupWindow.isShowing()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        lastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Example: on the bean tab after the gift tab was opened once, choosing last month
            	// sets isCurMonth false and calls changeMonth on both the shown bean fragment and
            	// the gift fragment no longer shown; a later switch to gifts creates a new
            	// fragment with false anyway.
            	isCurMonth = false;
            	if(mGiftsFragment != null) mGiftsFragment.changeMonth(isCurMonth);
            	if(mBeanFragment != null) mBeanFragment.changeMonth(isCurMonth);
            	if ((popupWindow != null) && popupWindow.isShowing()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        // Cancel only closes the popup; isCurMonth and both fragments stay as they were.
        cancel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if ((popupWindow != null) && popupWindow.isShowing()) {
        			WindowManager.LayoutParams lp = getWindow().getAttributes();
        			lp.alpha = 1f;
        			getWindow().setAttributes(lp);
        			popupWindow.dismiss();
        			popupWindow = null;
        		}
        	}
        });
    }
}
