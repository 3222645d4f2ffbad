/*
 * Builds an issue cover card from one IssueCoverViewAdapter: a cover image loaded through Glide,
 * an optional corner triangle, an optional caption band across the cover's bottom, an overlay
 * layer the size of the cover, and a title row below it with an optional storage icon.
 * fillViewWithData pushes the adapter's values into the child views and keeps the adapter, which
 * onLayout reads again to pick the triangle's side. onMeasure sizes the card to its minimum width
 * and height rather than the parent's specs, and shrinks the cover when cover plus title would
 * overflow. onLayout anchors the stack to the bottom, or centers it when setContentCentered(true)
 * was called.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;
import com.pelrilin.kabibi.R;

public class IssueCoverView extends ViewGroup {

	private ImageView coverImageView;
	private TriangleView triangleView;
	private View coverFootBackground;
	private TextView coverFootTextView;
	private CoverLayerView coverLayerView;
	private TextView titleTextView;
	private ImageView onStorageIconImageView;

	/**
	 * Last adapter passed to fillViewWithData; null until then, so onLayout's triangle branch and
	 * setIssueReadableIcon need that call first.
	 */
	private IssueCoverViewAdapter issueCoverViewAdapter;
	/**
	 * False by default, giving the bottom-anchored layout; the setter requests no layout, so a
	 * change shows at the next layout pass.
	 */
	private boolean isContentCentered;

	public IssueCoverView(Context context) {
		super(context);
	}

	public IssueCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children are found by id after inflation, so the inflated layout must contain each of
		// these ids or later calls on the null field fail.
		coverImageView = (ImageView) findViewById(R.id.cover_image_view);
		triangleView = (TriangleView) findViewById(R.id.triangle_view);
		coverFootBackground = findViewById(R.id.cover_foot_background);
		coverFootTextView = (TextView) findViewById(R.id.cover_foot_text_view);
		coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		onStorageIconImageView = (ImageView) findViewById(R.id.on_storage_icon_image_view);
	}

	public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
		this.issueCoverViewAdapter = issueCoverViewAdapter;
		
		// Loading with the application context ties the request to the application's lifecycle
		// rather than to an activity; the listener also receives the spare URL and timestamp.
		RequestBuilder<Drawable> requestBuilder = Glide.with(getContext().getApplicationContext())
				.load(this.issueCoverViewAdapter.coverURL)
				.listener(new ImageRequestListener(getContext())
						.withImageView(coverImageView)
						.withImageSpareUrl(this.issueCoverViewAdapter.coverSpareURL)
                        .withImageTimestamp(this.issueCoverViewAdapter.coverTimestamp))
				.transition(GenericTransitionOptions.with(android.R.anim.fade_in));

		RequestOptions requestOptions = new RequestOptions()
				.placeholder(R.drawable.cover_placeholder);

		// Width comes from the minimum width, and height is the current measured width times a
		// fixed ratio, so before the first measure pass the height is 0.
		int width = getMinimumWidth();
		double height = getMeasuredWidth() * 1.3556701;
		// The timestamp signature makes Glide treat a changed coverTimestamp as a new cache entry;
		// thumbnail(0.5f) shows a half-size load first.
		requestBuilder.apply(requestOptions.override(width, (int)height).signature(new TimestampGlideSignature(this.issueCoverViewAdapter.coverTimestamp)))
				.thumbnail(0.5f).into(coverImageView);

		// Visibility is set in both cases because a recycled view may still hold the previous
		// item's state; triangle data is only filled when it will be shown.
		triangleView.setVisibility(this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled? View.VISIBLE : View.GONE);
		if (this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled) {
			triangleView.fillViewWithData(this.issueCoverViewAdapter.triangleViewAdapter);
		}

		// An empty or missing caption hides both the band and its text, and onLayout then skips
		// placing them.
		if (!Utils.isEmptyString(this.issueCoverViewAdapter.coverFootText)) {
			coverFootBackground.setVisibility(View.VISIBLE);
			coverFootTextView.setVisibility(View.VISIBLE);
			coverFootTextView.setText(this.issueCoverViewAdapter.coverFootText);
		} else {
			coverFootBackground.setVisibility(View.GONE);
			coverFootTextView.setVisibility(View.GONE);
		}
		// With a null layer adapter the layer view keeps whatever data it was last given.
		if (this.issueCoverViewAdapter.coverLayerViewAdapter != null) {
			coverLayerView.fillViewWithData(this.issueCoverViewAdapter.coverLayerViewAdapter);
		}
		
		titleTextView.setText(this.issueCoverViewAdapter.title);

		setOnStorageIconVisible(this.issueCoverViewAdapter.onStorageIconVisible);

		// The readable or download icon is only chosen when the storage icon is shown.
		if (this.issueCoverViewAdapter.onStorageIconVisible) {
			setIssueReadableIcon(this.issueCoverViewAdapter.isIssueReadable);
		}
	}

	public void setContentCentered(boolean isContentCentered) {
		this.isContentCentered = isContentCentered;
	}

	public void setCoverLayerViewTag(String tag) {
		coverLayerView.setTag(R.string.view_tag_key, tag);
	}

	public CoverLayerView getCoverLayerView() {
		return coverLayerView;
	}

	private void setOnStorageIconVisible(boolean onStorageIconVisible) {
		if (onStorageIconVisible) {
			onStorageIconImageView.setVisibility(View.VISIBLE);
		} else {
			onStorageIconImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs fillViewWithData to have run; only true is written back to the adapter, so false
	 * leaves the adapter flag unchanged and just shows the download icon.
	 */
	public void setIssueReadableIcon(boolean issueReadable) {
		if (issueReadable) {
			this.issueCoverViewAdapter.isIssueReadable = true;
			onStorageIconImageView.setImageResource(R.drawable.ic_view);
		} else {
			onStorageIconImageView.setImageResource(R.drawable.ic_file_download);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The card's size comes from its minimum width and height, not from widthMeasureSpec or
		// heightMeasureSpec.
		int width = getMinimumWidth();
		int height = getMinimumHeight();
		int onStorageIconSize = Utils.convertDpToPx(getContext(), 16);

		// The icon is measured before the cover and title because measureCoverAndText subtracts
		// its measured width from the title's width; it is capped at 16dp square.
		if (onStorageIconImageView.getVisibility() == View.VISIBLE) {
			onStorageIconImageView.measure(MeasureSpec.makeMeasureSpec(onStorageIconSize, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(onStorageIconSize, MeasureSpec.AT_MOST));
		}

		measureCoverAndText(width, height);
		// The cover is measured at the full height first, so any title forces a second pass; e.g.
		// height 400px, title 40px, 9dp at 3x density = 27px, titleHeight 67, 400 + 67 > 400, so
		// the cover is remeasured at 333px.
		int titleHeight = Utils.convertDpToPx(getContext(), 9) + titleTextView.getMeasuredHeight();
		if (coverImageView.getMeasuredHeight() + titleHeight > height) {
			measureCoverAndText(width, height - titleHeight);
		}

		if (triangleView.getVisibility() == View.VISIBLE) {
			// The triangle is a fixed fraction of the card width, square and exact.
			int triangleSize = (int) (width * 0.381966011231047);
			triangleView.measure(MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY));
		}

		// The caption text gets its natural size; its band spans the cover width and is twice the
		// text height so the text can be centered in it.
		coverFootTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		coverFootBackground.measure(
				MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(coverFootTextView.getMeasuredHeight() * 2, MeasureSpec.EXACTLY));
		// The layer is sized exactly to the cover so onLayout can lay it directly over it.
		coverLayerView.measure(
				MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * The cover always takes exactly the given width and height; the title may wrap within
	 * whatever width the storage icon leaves beside it, and its height is unconstrained.
	 */
	private void measureCoverAndText(int width, int height) {
		int coverHeight = height;

		coverImageView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
		int textWidth = coverImageView.getMeasuredWidth() - onStorageIconImageView.getMeasuredWidth();

		titleTextView.measure(
				MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		// Default layout stacks upward from the bottom: the title sits 1dp above the card's bottom
		// and the cover 8dp above the title.
		int titleTop = height - (titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 1));
		int coverTop = titleTop - (Utils.convertDpToPx(getContext(), 8) + coverImageView.getMeasuredHeight());

		// Centered mode centers cover, 8dp gap and title together; e.g. height 500, cover 333,
		// title 40, gap 24 gives total 397, coverTop 51 and titleTop 408.
		if (isContentCentered) {
			int totalContentHeight = coverImageView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
			coverTop = (height - totalContentHeight) / 2;
			titleTop = coverTop + coverImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
		}

		// The cover is centered horizontally; its final bounds are read back below via
		// getLeft/getTop/getRight/getBottom.
		int coverLeft = (width - coverImageView.getMeasuredWidth()) / 2;
		int coverRight = coverLeft + coverImageView.getMeasuredWidth();
		int coverBottom = coverTop + coverImageView.getMeasuredHeight();

		coverImageView.layout(coverLeft, coverTop, coverRight, coverBottom);

		if (triangleView.getVisibility() == View.VISIBLE) {
			// The triangle sits in the cover's top-right corner unless the adapter marks it
			// rotated to the left, then top-left.
			int triangleLeft = coverImageView.getRight() - triangleView.getMeasuredWidth();
			int triangleRight = coverImageView.getRight();
			int triangleTop = coverImageView.getTop();
			int triangleBottom = triangleTop + triangleView.getMeasuredHeight();

			if (issueCoverViewAdapter.triangleViewAdapter.rotatedToLeft) {
				triangleLeft = coverImageView.getLeft();
				triangleRight = triangleLeft + triangleView.getMeasuredWidth();
				triangleTop = coverImageView.getTop();
				triangleBottom = triangleTop + triangleView.getMeasuredHeight();
			}

			triangleView.layout(triangleLeft, triangleTop, triangleRight, triangleBottom);
		}

		// The band is pinned to the cover's bottom edge and the caption is centered inside it on
		// both axes.
		if (coverFootTextView.getVisibility() == View.VISIBLE) {
			int coverFootLeft = coverImageView.getLeft();
			int coverFootRight = coverFootLeft + coverFootBackground.getMeasuredWidth();
			int coverFootBottom = coverImageView.getBottom();
			int coverFootTop =  coverFootBottom - coverFootBackground.getMeasuredHeight();

			coverFootBackground.layout(coverFootLeft, coverFootTop, coverFootRight, coverFootBottom);

			int textLeft = coverFootBackground.getLeft() + (coverFootBackground.getMeasuredWidth() - coverFootTextView.getMeasuredWidth()) / 2;
			int textTop = coverFootBackground.getTop() + (coverFootBackground.getMeasuredHeight() - coverFootTextView.getMeasuredHeight()) / 2;
			int textRight = textLeft + coverFootTextView.getMeasuredWidth();
			int textBottom = textTop + coverFootTextView.getMeasuredHeight();

			coverFootTextView.layout(textLeft, textTop, textRight, textBottom);
		}

		coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(),
				coverImageView.getRight(), coverImageView.getBottom());

		// The icon aligns with the cover's left edge, 2dp below the title's top.
		if (onStorageIconImageView.getVisibility() == View.VISIBLE) {
			int onStorageIconLeft = coverImageView.getLeft();
			int onStorageIconTop = titleTop + Utils.convertDpToPx(getContext(), 2);
			int onStorageIconRight = onStorageIconLeft + onStorageIconImageView.getMeasuredWidth();
			int onStorageIconBottom = onStorageIconTop + onStorageIconImageView.getMeasuredHeight();
			onStorageIconImageView.layout(
					onStorageIconLeft,
					onStorageIconTop,
					onStorageIconRight,
					onStorageIconBottom);
		}

		//centering - when the icon is visible we need to center the title overall (including the icon)
		//otherwise the end title does not look centered
		int textLeft = (width - titleTextView.getMeasuredWidth()) / 2;
		if (onStorageIconImageView.getVisibility() == View.VISIBLE) {
			// With the icon shown, the title is centered in the cover-width space right of the
			// icon, matching the width it was measured against.
			int totalTitleWidth = coverImageView.getMeasuredWidth() - onStorageIconImageView.getMeasuredWidth();
			textLeft = onStorageIconImageView.getRight() + (totalTitleWidth - titleTextView.getMeasuredWidth()) / 2;
		}
		int textRight = textLeft + titleTextView.getMeasuredWidth();
		int textBottom = titleTop + titleTextView.getMeasuredHeight();

		titleTextView.layout(textLeft, titleTop, textRight, textBottom);
	}

	/**
	 * Plain data holder read by fillViewWithData; the triangle adapter starts non-null so its flag
	 * can be read unchecked, while a null layer adapter is allowed.
	 */
	public static class IssueCoverViewAdapter {
		public String coverURL;
		public String coverSpareURL;
		public String title;
		public String coverFootText;
		public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
		public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
		public boolean onStorageIconVisible;
        public long coverTimestamp;
		public boolean isIssueReadable;

		@Override
		public boolean equals(Object o) {
			// Equality needs the exact same class and compares only coverURL, with null URLs equal
			// to each other; all other fields are ignored.
			if (getClass() != o.getClass()) {
				return false;
			}

			IssueCoverViewAdapter anotherIssueCoverViewAdapter = (IssueCoverViewAdapter) o;
			return TextUtils.equals(anotherIssueCoverViewAdapter.coverURL, this.coverURL); // bad practice
		}
	}

	/**
	 * Wraps a card view for a RecyclerView; getIssueCoverView casts the item view, so it needs the
	 * item root to be an IssueCoverView.
	 */
	public static class IssueViewHolder extends RecyclerView.ViewHolder {
		private View issueCoverView;

		public IssueViewHolder(View issueCoverView) {
			super(issueCoverView);

			this.issueCoverView = issueCoverView;
		}

		public View getItemView() {
			return issueCoverView;
		}

		public IssueCoverView getIssueCoverView() {
			return (IssueCoverView) issueCoverView;
		}
	}
}
