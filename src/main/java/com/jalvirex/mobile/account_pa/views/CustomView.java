/*
 * A PAKHVideoView subclass that supplies a state listener driving its loading overlay. On create
 * it spins the loading image, hides the tip title and shows the dialog view after 200 ms. On queue
 * start it sets the tip text but keeps it hidden. On video start it hides the dialog view again.
 */
package com.jalvirex.mobile.account_pa.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvator.app.sdk.R;
import com.solvator.video.sdk.PAKHVideoView;

public class CustomView extends PAKHVideoView {
	public CustomView(Context context) {
		super(context);
	}

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public VideoStateListener setVideoStateListener() {
		VideoStateListener listener = new VideoStateListener() {
			@Override
			public void onCreate() {
				ImageView ivLoading = (ImageView) findViewById(R.id.trade_paaccount_loading_view);
				Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.rotate);
				// The linear interpolator keeps the rotation at a constant speed rather than
				// easing at the start and end of each cycle.
				animation.setInterpolator(new LinearInterpolator());
				ivLoading.startAnimation(animation);
				((TextView) findViewById(R.id.trade_paaccount_tip_title)).setVisibility(GONE);
				// The 200 millisecond delay runs through the view's message queue, so the dialog
				// view appears shortly after creation rather than at once.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.trade_paaccount_dialog).setVisibility(VISIBLE);
					}
				},200);
			}

			@Override
			public void onQueueStart() {
				TextView tvTip = (TextView) findViewById(R.id.trade_paaccount_tip_title);
				tvTip.setText("排队中" );
				tvTip.setVisibility(GONE);
			}

			@Override
			public void onVideoStart() {
				findViewById(R.id.trade_paaccount_dialog).setVisibility(GONE);
			}
		};
		return listener;
	}
}
