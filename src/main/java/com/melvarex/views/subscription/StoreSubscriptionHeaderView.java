/*
 * Draws a store header that shows either one full-width header image or a fan of three overlapping
 * cover images over full-size overlay views. setHeaderImageUrl and the three setCoverNUrl methods
 * each make their target visible and load it with Glide. Loading the header also hides the three
 * overlays. onMeasure sizes everything from the view's minimum height, and onLayout fans the
 * covers from right to left, each one half-overlapping the one before.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.pelrilin.kabibi.R;

public class StoreSubscriptionHeaderView extends ViewGroup {
	public StoreSubscriptionHeaderView(Context context) {
		super(context);
	}

	public StoreSubscriptionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoreSubscriptionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private ImageView headerImageView;
	private ImageView coverImageView1;
	private ImageView coverImageView2;
	private ImageView coverImageView3;
	private View whiteAlphaView;
	private View coloredAlphaView;
	private View gradientView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headerImageView = (ImageView) findViewById(R.id.header_image_view);
		coverImageView1 = (ImageView) findViewById(R.id.cover_image_view_1);
		coverImageView2 = (ImageView) findViewById(R.id.cover_image_view_2);
		coverImageView3 = (ImageView) findViewById(R.id.cover_image_view_3);
		whiteAlphaView = findViewById(R.id.white_alpha_view);
		coloredAlphaView = findViewById(R.id.colored_alpha_view);
		gradientView = findViewById(R.id.gradient_view);
	}

	// HEADER IMAGE VIEW
	public void setHeaderImageUrl(String imageUrl) {
		// A visible header also makes onMeasure use the header's own height instead of the minimum
		// height.
		headerImageView.setVisibility(VISIBLE);

		whiteAlphaView.setVisibility(GONE);
		coloredAlphaView.setVisibility(GONE);
		gradientView.setVisibility(GONE);

		// Using the application context ties the request to the application lifecycle rather than
		// this view's screen.
		Glide
				.with(getContext().getApplicationContext())
				.load(imageUrl)
				.listener(new ImageRequestListener(getContext()))
				.transition(GenericTransitionOptions.with(android.R.anim.fade_in))
				.into(headerImageView);
	}

	// COVER IMAGE VIEWS
	public void setCover1Url(String imageUrl, String imageUrlSpare, long timestamp) {
		setImageViewUrl(imageUrl, imageUrlSpare, timestamp, coverImageView1);
	}

	public void setCover2Url(String imageUrl, String imageUrlSpare, long timestamp) {
		setImageViewUrl(imageUrl, imageUrlSpare, timestamp, coverImageView2);
	}

	public void setCover3Url(String imageUrl, String imageUrlSpare, long timestamp) {
		setImageViewUrl(imageUrl, imageUrlSpare, timestamp, coverImageView3);
	}

	/**
	 * The listener receives the target view, spare URL and timestamp. The timestamp is also the
	 * request's Glide signature, which forms part of the cache key, so a new timestamp does not
	 * reuse the old cached image.
	 */
	private void setImageViewUrl(String imageUrl, String imageUrlSpare, long timestamp, ImageView imageView) {
		imageView.setVisibility(VISIBLE);
		Glide
				.with(getContext().getApplicationContext())
				.load(imageUrl)
				.listener(new ImageRequestListener(getContext()).withImageView(imageView).withImageSpareUrl(imageUrlSpare).withImageTimestamp(timestamp))
				.apply(new RequestOptions().signature(new TimestampGlideSignature(timestamp)))
				.transition(GenericTransitionOptions.with(android.R.anim.fade_in))
				.into(imageView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int viewMinimumHeight = getMinimumHeight();

		// AT_MOST caps the header at the minimum height but lets a shorter image stay shorter.
		headerImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.AT_MOST));
		// Each cover is 90% of the previous width, truncated: width 1000px gives 500, 450 and
		// 405px, all as tall as the minimum height.
		coverImageView1.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));
		coverImageView2.measure(MeasureSpec.makeMeasureSpec(coverImageView1.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));
		coverImageView3.measure(MeasureSpec.makeMeasureSpec(coverImageView2.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));

		whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));
		coloredAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));
		gradientView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewMinimumHeight, MeasureSpec.EXACTLY));

		int measuredHeight = viewMinimumHeight;

		// Only a visible header changes the height, and the AT_MOST spec keeps it within the
		// minimum height.
		if (headerImageView.getVisibility() == View.VISIBLE) {
			measuredHeight = headerImageView.getMeasuredHeight();

		}

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		int headerImageViewLeft = (width - headerImageView.getMeasuredWidth()) / 2;
		int headerImageViewRight = headerImageViewLeft + headerImageView.getMeasuredWidth();
		int headerImageViewTop = 0;
		int headerImageViewBottom = headerImageViewTop + headerImageView.getMeasuredHeight();
		headerImageView.layout(headerImageViewLeft, headerImageViewTop, headerImageViewRight, headerImageViewBottom);

		// Overlays span from 0 to r across and their measured height down.
		whiteAlphaView.layout(0, 0, r, whiteAlphaView.getMeasuredHeight());
		coloredAlphaView.layout(0, 0, r, coloredAlphaView.getMeasuredHeight());
		gradientView.layout(0, 0, r, gradientView.getMeasuredHeight());

		// Centers the fan, which spans cover1 plus half of each smaller cover. With width 1000 and
		// covers 500, 450 and 405, the gap is (1000 - (500 + 225 + 202)) / 2 = 36, so cover1 ends
		// at r - 36.
		int gapToBeRemove = (width - (coverImageView1.getMeasuredWidth() + coverImageView2.getMeasuredWidth() / 2 + coverImageView3.getMeasuredWidth() / 2)) / 2;
		int coverImageView1Right = r - gapToBeRemove;
		int coverImageView1Left = coverImageView1Right - coverImageView1.getMeasuredWidth();
		// Cover1's bottom lies 10% of its height below this view's bottom edge.
		int coverImageView1Bottom = height + coverImageView1.getMeasuredHeight() * 10 / 100;
		int coverImageView1Top = coverImageView1Bottom - coverImageView1.getMeasuredHeight();
		coverImageView1.layout(coverImageView1Left, coverImageView1Top, coverImageView1Right, coverImageView1Bottom);

		// Cover2 starts half its width left of cover1 and is centered on it vertically; with equal
		// heights that offset is 0. In the example, with l at 0, it spans 239 to 689px.
		int coverImageViewLeft2 = coverImageView1.getLeft() - coverImageView2.getMeasuredWidth() / 2;
		int coverImageViewTop2 = coverImageView1.getTop() + (coverImageView1.getMeasuredHeight() - coverImageView2.getMeasuredHeight()) / 2;
		int coverImageViewRight2 = coverImageViewLeft2 + coverImageView2.getMeasuredWidth();
		int coverImageViewBottom2 = coverImageViewTop2 + coverImageView2.getMeasuredHeight();
		coverImageView2.layout(coverImageViewLeft2, coverImageViewTop2, coverImageViewRight2, coverImageViewBottom2);

		// Cover3 repeats the step from cover2: 239 - 202 = 37 to 442px in the same example.
		int coverImageViewLeft3 = coverImageView2.getLeft() - coverImageView3.getMeasuredWidth() / 2;
		int coverImageViewTop3 = coverImageView2.getTop() + (coverImageView2.getMeasuredHeight() - coverImageView3.getMeasuredHeight()) / 2;
		int coverImageViewRight3 = coverImageViewLeft3 + coverImageView3.getMeasuredWidth();
		int coverImageViewBottom3 = coverImageViewTop3 + coverImageView3.getMeasuredHeight();
		coverImageView3.layout(coverImageViewLeft3, coverImageViewTop3, coverImageViewRight3, coverImageViewBottom3);
	}
}
