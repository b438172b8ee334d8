// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): the preview's frame layout.
package com.pili.pldroid.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {
	public enum SHOW_MODE {
		REAL, FULL
	}

	private SHOW_MODE mShowMode = SHOW_MODE.REAL;

	public AspectFrameLayout(Context context) {
		super(context);
	}

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The mode is only stored, so layout stays plain FrameLayout's, unlike the SDK's view.
	 */
	public void setShowMode(SHOW_MODE mode) {
		mShowMode = mode;
	}
}
